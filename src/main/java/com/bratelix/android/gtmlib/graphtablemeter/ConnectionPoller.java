/*
 * A timer listener that runs on each tick. While collection runs and the user is neither touching
 * nor scrolling, it keeps the controller's table on the newest event. When the graph is inactive
 * or not collecting, it resets the table to its first row and column. It then always refreshes the
 * controller.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.TickListener;

class ConnectionPoller implements TickListener {
    final GraphTableController owner;
    final RepeatingTimer timer;
    int ticks;

    ConnectionPoller(GraphTableController x, RepeatingTimer t) {
        owner = x;
        timer = t;
        ticks = 0;
    }

    @Override
    public void onTick() {
        // ticks is read before it is incremented, so the stop is requested on the fourth tick,
        // when ticks is 3. That tick still does the scroll and refresh below.
        if (ticks > 2) timer.stop();
        ticks++;
        if (!owner.graphInactive && owner.activity.isCollecting()) {
            if (!owner.graphInactive && owner.activity.isCollecting()) {
                boolean paused = owner.touching || owner.userScrolling;
                if (!paused) {
                    owner.ensureLatestVisible(DataWorld.getActiveDataSet().getMaxEventCount());
                }
            }
        } else {
            owner.getTableView().scrollToColumn(0);
            owner.getTableView().scrollToRow(0);
        }
        owner.refresh();
    }

    /** Ends the polling early (TableView on a touch). */
    void stopUpdates() {
        timer.stop();
    }
}
