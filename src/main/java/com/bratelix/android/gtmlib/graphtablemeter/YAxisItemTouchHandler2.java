/*
 * Handles gestures on one drawer row, which is bound to a column, its view holder and its list
 * position.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.view.View;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;

/**
 * TouchHandler for clicking on a row in the y-axis drawer
 */
class YAxisItemTouchHandler2 extends GestureHandler {
    final DataColumn2 column;
    final YAxisItemHolder holder;
    final int position;
    final YAxisDrawerAdapter2 adapter;

    YAxisItemTouchHandler2(YAxisDrawerAdapter2 adapter, Context newContext, DataColumn2 column, YAxisItemHolder holder, int position) {
        super(newContext);
        this.adapter = adapter;
        this.column = column;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public boolean onTap() {
        // Taps act only while the drawer is open. The checkbox, the item's checked flag and the
        // graph's trace change together, and the mute overlay hides when the column becomes
        // checked.
        if (adapter.owner.yAxisDrawerOpen) {
            boolean isChecked = !holder.checkBox.isChecked();
            holder.checkBox.setChecked(isChecked);
            YAxisItem2 el = (YAxisItem2) adapter.getItem(position);
            el.checked = holder.checkBox.isChecked();
            adapter.owner.toggleColumnOnGraph(adapter.graphIndex, column.getUniqueId());
            // update the thumbnail
            holder.thumbnailMute.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onLongPress() {
        // A long press shows the prediction for this column's data set only when the drawer is
        // open, the column is a prediction y column, and the activity is not collecting.
        if (adapter.owner.yAxisDrawerOpen && column.isPredictionY()) {
            if (!adapter.owner.activity.isCollecting()) {
                // only call this if not recording
                adapter.owner.showPredictionForGraph(adapter.graphIndex, column.getDataSetId());
            }
        }
    }
}
