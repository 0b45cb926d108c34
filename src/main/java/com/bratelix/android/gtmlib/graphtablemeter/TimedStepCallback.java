/*
 * Runs a fixed sequence on successive timer ticks. The first tick clears the controller's
 * pendingUpdate flag and refreshes it, the second sets the executive value for the named sensor,
 * and any later tick stops the timer.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.TickListener;

class TimedStepCallback implements TickListener {
    final GraphTableController owner;
    final String sensorName;
    final int value;
    final RepeatingTimer timer;
    int step;

    TimedStepCallback(GraphTableController a, String columnName, int val, RepeatingTimer t) {
        owner = a;
        sensorName = columnName;
        value = val;
        timer = t;
        step = 0;
    }

    @Override
    public void onTick() {
        if (0 == step) {
            owner.pendingUpdate = false;
            owner.refresh();
        } else if (1 == step) {
            owner.activity.setExecutiveValue(sensorName, value);
        } else if (step > 1) {
            timer.stop();
        }
        step++;
    }
}
