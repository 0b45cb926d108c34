/*
 * Caches the views of one y-axis drawer row so they are looked up once per inflated row.
 * YAxisDrawerAdapter fills the fields right after inflation.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

class YAxisViewHolder {
    final YAxisDrawerAdapter adapter;
    public ViewGroup headerLayout;
    public TextView header;
    public ViewGroup itemLayout;
    public ViewGroup thumbnailLayout;
    public TextView nameText;
    public CheckBox checkBox;

    public View thumbnailMute;

    YAxisViewHolder(YAxisDrawerAdapter adapter) {
        this.adapter = adapter;
    }
}
