/*
 * On a ready broadcast, marks the manager as running and sends the connected notice; it does not
 * set the ready flag that DisconnectReceiver clears.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReadyReceiver extends BroadcastReceiver {
    final SensorManager2 manager;

    ReadyReceiver(SensorManager2 sensorManager) {
        manager = sensorManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        manager.running = true;
        manager.notifySourceConnected();
    }
}
