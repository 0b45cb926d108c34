/*
 * Ends the wait that BluetoothStateReceiver starts while attached is set. It clears the flag so
 * that repeat broadcasts are ignored and rebuilds the sensor's id map from two lists in the
 * broadcast. It then reconciles sensors and resets bounds, and sends the connect notices that were
 * held back.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.sensor.SensorId;

import java.util.List;

class NgioSensorsReceiver extends BroadcastReceiver {
    final SensorManager2 manager;

    NgioSensorsReceiver(SensorManager2 sensorManager) {
        manager = sensorManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (manager.attached) {
            manager.attached = false;

            List<SensorId> ids = intent.getParcelableArrayListExtra("NGIO_CONNECTED_SENSOR_ID_LIST");
            List<Integer> channels = intent.getIntegerArrayListExtra("NGIO_CONNECTED_CHANNELS_LIST");

            // reset all ids
            manager.sensor.setSensorIds(null);

            // The lists are paired by index, so channel channels.get(i) receives ids.get(i); ids
            // must be at least as long as channels.
            for (int i = 0; i < channels.size(); i++) {
                int channel = channels.get(i);
                manager.sensor.putSensorId(channel, ids.get(i));
            }

            manager.reconcileSensors();
            manager.resetBoundsIf(manager.sensor, false);
            manager.notifySourceConnected();
            manager.notifyCollectionStarted(manager.sensor.getDevice().getName());
            manager.notifyLiveReadout(manager.sensor.getDevice().getName());

            manager.logSensorState("after initialize()");
        }
    }
}
