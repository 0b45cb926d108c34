/*
 * Caches the views of one drawer row so YAxisDrawerAdapter2 looks them up only when the row is
 * first inflated. The adapter fills the fields, and YAxisItemTouchHandler2 updates the checkbox
 * and mute overlay through them on tap.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The view holder for an item of the y-axis drawer
 */
class YAxisItemHolder {
    final YAxisDrawerAdapter2 adapter;
    public ViewGroup headerLayout;
    public TextView headerText;
    public ViewGroup itemLayout;
    public ViewGroup thumbnailLayout;
    public TextView nameText;
    public CheckBox checkBox;
    public View thumbnailMute;

    YAxisItemHolder(YAxisDrawerAdapter2 adapter) {
        this.adapter = adapter;
    }
}
