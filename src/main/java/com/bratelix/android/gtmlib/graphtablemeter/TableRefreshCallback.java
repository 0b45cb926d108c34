/*
 * Tick listener that calls startSelection on its table each time its timer fires.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.sensor.TickListener;

class TableRefreshCallback implements TickListener {
    final TableView table;

    TableRefreshCallback(final TableView table) {
        this.table = table;
    }

    @Override
    public void onTick() {
        this.table.startSelection();
    }
}
