/*
 * Reacts to a Bluetooth state broadcast for a SensorManager2. When the manager's socket is
 * connected, it wraps the socket in an Ngio, installs a new SensorHandlerThread as the manager's
 * callback and stops the connect timer. It then either waits for NgioSensorsReceiver to deliver
 * the sensor list, while attached is set, or sends the connected, collection-started and
 * live-readout notices straight away.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.ngio.Ngio;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class BluetoothStateReceiver extends BroadcastReceiver {
    final SensorManager2 manager;

    BluetoothStateReceiver(SensorManager2 sensorManager) {
        manager = sensorManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogSettings.log(LogCategory.Reconnect, null, "executing in bt receiver in SrcMan " + this);
        // Each broadcast that finds the socket connected builds a fresh Ngio and handler thread,
        // overwriting whatever callback the manager held before.
        if (manager.socket.isConnected()) {
            // make the callback here

            Ngio ngio = new Ngio(manager.context, manager.socket);
            manager.callback = new SensorHandlerThread("NGIO Java thread", manager.context, ngio, manager.sensor, manager);

            manager.connectTimer.stop();
        }

        // While attached is set, the connect notices wait until NgioSensorsReceiver gets the
        // sensor list; otherwise they are sent now if the socket is connected.
        if (manager.attached) {
            LogSettings.log(LogCategory.HotSwap, null, "waiting for ngio to discover sensors before proceeding");
        } else if (manager.socket.isConnected()) {
            manager.notifySourceConnected();
            manager.notifyCollectionStarted(manager.sensor.getDevice().getName());
            manager.notifyLiveReadout(manager.sensor.getDevice().getName());
        }
    }
}
