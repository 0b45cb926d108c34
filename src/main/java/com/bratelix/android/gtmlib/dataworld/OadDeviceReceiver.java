/*
 * Handles device-discovery broadcasts during a firmware upgrade. When the found device has the
 * upgrader's saved address while the upgrader awaits reconnection, it advances the upgrader so
 * that it reconnects.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class OadDeviceReceiver extends BroadcastReceiver {
    final OadUpgrader2 upgrader;
    OadDeviceReceiver(OadUpgrader2 upgrader) {
        this.upgrader = upgrader;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra("ble_device");
        // Other devices, or a null saved address, are only logged. A match outside
        // STATE_EXPECTING_RECONNECT is ignored.
        if (upgrader.deviceAddress != null && TextUtils.equals(device.getAddress(), upgrader.deviceAddress)) {
            if (upgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
                upgrader.handleCharacteristic((BluetoothGattCharacteristic) null);
            }
        } else {
            upgrader.connection.logOad("other device found " + device.getName() + " and " + device.getAddress() + " looking for " + upgrader.deviceAddress);
        }
    }
}
