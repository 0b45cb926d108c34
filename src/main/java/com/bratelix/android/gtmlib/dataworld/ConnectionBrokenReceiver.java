/*
 * Handles the broken-connection and device-closed broadcasts: it clears the source's connected and
 * pending flags, then calls handleConnectionAction with the intent's action.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectionBrokenReceiver extends BroadcastReceiver {
    final BluetoothSensorSource source;
    ConnectionBrokenReceiver(BluetoothSensorSource source) {
        this.source = source;
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        // mark the source disconnected, stop collection and report the broadcast action.
        source.connected = false;
        source.pending = false;
        source.handleConnectionAction(intent.getAction());

    }
}
