/*
 * On a disconnect broadcast, clears the manager's running and ready flags first, then asks it to
 * restart, passing the intent's action.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DisconnectReceiver extends BroadcastReceiver {
    final SensorManager2 manager;

    DisconnectReceiver(SensorManager2 sensorManager) {
        manager = sensorManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        manager.running = false;
        manager.ready = false;
        manager.restart(intent.getAction());
    }
}
