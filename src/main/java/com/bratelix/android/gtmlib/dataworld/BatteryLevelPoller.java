/*
 * Reads the device battery level through the owner's ngio and broadcasts it locally with action
 * "batteryLevel" and the level as extra "message". It then reposts itself on the owner's handler,
 * repeating every ten seconds until the owner's batteryMonitoring flag is no longer 1; quitSafely
 * clears that flag.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

class BatteryLevelPoller implements Runnable {

    final SensorHandlerThread owner;

    BatteryLevelPoller(SensorHandlerThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {

        synchronized (owner) {
            if(owner.batteryMonitoring == 1) {
                int bl = owner.ngio.getBatteryLevel();
                Intent battIntent = new Intent();
                battIntent.setAction("batteryLevel");
                battIntent.putExtra("message", bl);
                LocalBroadcastManager.getInstance(owner.context).sendBroadcast(battIntent);
                // poll again every ten seconds while monitoring is on
                owner.handler.postDelayed(this, 10000);
            }
        }
    }
}
