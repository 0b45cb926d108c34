/*
 * Handles gestures on one data row of the y-axis drawer, but only while the drawer is open. A tap
 * flips the checkbox and stores the new state in the list item. It then updates the graph at the
 * adapter's gIndex for this column and sets the mute overlay. A long press on a prediction column,
 * outside collection, opens its prediction.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.view.View;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;

class YAxisItemTouchHandler extends GestureHandler {
    final DataColumn2 column;
    final YAxisViewHolder holder;
    final YAxisDrawerAdapter adapter;
    final int position;

    YAxisItemTouchHandler(YAxisDrawerAdapter adapter, Context context, DataColumn2 column, YAxisViewHolder holder, int position) {
        super(context);
        this.adapter = adapter;
        this.column = column;
        this.holder = holder;
        this.position = position;
    }


    @Override
    public boolean onTap() {
        if (adapter.gtm.drawerOpen) {
            boolean newState = !holder.checkBox.isChecked();
            holder.checkBox.setChecked(newState);
            ((YAxisItem) adapter.getItem(position)).checked = holder.checkBox.isChecked();
            adapter.gtm.updateGraph(adapter.gIndex, column.getUniqueId());

            holder.thumbnailMute.setVisibility(newState ? View.GONE : View.VISIBLE);
        }

        return true;
    }

    @Override
    public void onLongPress() {
        // The long press picks its graph by selectedTab, not by the adapter's gIndex.
        if (adapter.gtm.drawerOpen && column.isPredictionY() && !adapter.gtm.activity.isCollecting())
            adapter.gtm.showPrediction(adapter.gtm.selectedTab, column.getDataSetId());
    }

}
