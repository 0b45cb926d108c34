/*
 * Opens the device while holding the hub's lock. On success it marks the hub open, requests
 * recording if none was requested yet, broadcasts NGIO_DEVICE_OPENED, and asks for sensor
 * discovery and battery level. When the open call fails, it broadcasts NGIO_BROKEN_CONNECTION only
 * if the device is not already open.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Intent;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class DeviceOpener implements Runnable {
    final SensorHandlerThread hub;

    DeviceOpener(SensorHandlerThread hub) {
        this.hub = hub;
    }

    @Override
    public void run() {
        synchronized(this.hub) {
            // If deviceOpen(-1) returns false while deviceIsOpen() is true, nothing is sent at
            // all.
            if (this.hub.ngio.deviceOpen(-1)) {
                this.hub.deviceOpen = 1;

                if ( hub.recordRequested == 0) {
                    hub.requestRecording();
                }
                Intent intent = new Intent();
                intent.setAction("NGIO_DEVICE_OPENED");
                android.support.v4.content.LocalBroadcastManager.getInstance(hub.context).sendBroadcast(intent);
                hub.requestSensorFind();
                hub.requestBatteryLevel();
                LogSettings.log(LogCategory.Ichabod, null, "opened ngio lqs device");
            } else if (!this.hub.ngio.deviceIsOpen()) {
                Intent intent = new Intent();
                intent.setAction("NGIO_BROKEN_CONNECTION");
                android.support.v4.content.LocalBroadcastManager.getInstance(hub.context).sendBroadcast(intent);
                LogSettings.log(LogCategory.Ichabod, null, "failed in call to ngio.deviceOpener..disconnecting from lqs.");
            }
        }
    }
}
