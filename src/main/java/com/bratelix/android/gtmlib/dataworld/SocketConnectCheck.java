/*
 * Tick check on a socket connect attempt. Each tick while the socket is unconnected adds one to
 * attempts. Once the connect task reports finished, it logs the failure, stops the connect timer
 * and calls stopListening(false).
 */
package com.bratelix.android.gtmlib.dataworld;

import android.util.Log;

import com.bratelix.android.sensor.TickListener;

class SocketConnectCheck implements TickListener {
    final SensorManager2 manager;
    final com.bratelix.android.gtmlib.ble.SocketConnectTask options;
    int attempts;

    SocketConnectCheck(SensorManager2 sensorManager, com.bratelix.android.gtmlib.ble.SocketConnectTask options) {
        manager = sensorManager;
        this.options = options;
        attempts = 0;
    }

    @Override
    public void onTick() {
        if (!manager.socket.isConnected()) {
            attempts++;

            if (options.finished) {
                Log.w("VST Ichabod", "failed to open bluetooth socket.");
                manager.connectTimer.stop();
                manager.stopListening(false);
            }
        }
    }
}
