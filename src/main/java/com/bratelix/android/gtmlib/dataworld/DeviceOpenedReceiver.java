/*
 * Handles the device-opened broadcast: it marks the source connected and sends its
 * "sourceConnected" broadcast.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceOpenedReceiver extends BroadcastReceiver{

    final BluetoothSensorSource source;

    DeviceOpenedReceiver(BluetoothSensorSource source) {
        this.source = source;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        source.connected = true;
        source.notifySourceConnected();
    }
}
