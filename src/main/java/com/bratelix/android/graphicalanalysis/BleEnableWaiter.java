/*
 * Checks on each timer tick whether Bluetooth has come back on, then either starts a fresh scan or
 * gives up and finishes the selector activity. Both outcomes stop the timer, so the waiter acts
 * only once.
 */
package com.bratelix.android.graphicalanalysis;

import android.util.Log;

import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.TickListener;

class BleEnableWaiter implements TickListener {
    final LQStreamSelectorActivity activity;
    final RepeatingTimer callback;
    int maxWaitSeconds;
    int elapsedSeconds;

    BleEnableWaiter(LQStreamSelectorActivity activity, RepeatingTimer callback) {
        this.activity = activity;
        this.callback = callback;
        this.maxWaitSeconds = 10;
        this.elapsedSeconds = 0;
    }

    @Override
    public void onTick() {
        // Counting before the checks means that, with maxWaitSeconds at 10, the tenth tick without
        // Bluetooth finishes the activity.
        elapsedSeconds++;
        if (activity.isBluetoothEnabled()) {
            callback.stop();
            activity.startScan(true);
        } else if (elapsedSeconds >= maxWaitSeconds) {
            Log.w("BLE", "reenabling BLE has not happened after ten seconds, bailing on the GW src selector activity");
            callback.stop();
            activity.finish();
        }
    }
}
