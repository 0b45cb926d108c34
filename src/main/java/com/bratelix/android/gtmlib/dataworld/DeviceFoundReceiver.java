/*
 * Reacts to device-found broadcasts during a firmware upgrade: a device whose address equals the
 * upgrader's saved address advances the upgrade state, but only while it is expecting a reconnect.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class DeviceFoundReceiver extends BroadcastReceiver {
    final FirmwareUpgrader owner;

    DeviceFoundReceiver(final FirmwareUpgrader owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra("ble_device");

        // With no saved address, or a different address, the device is only logged; a matching
        // device in any other state is ignored.
        if (owner.savedAddress != null && TextUtils.equals(device.getAddress(), owner.savedAddress)) {
            if (owner.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
                owner.advanceState(null);
            }
        } else {
            owner.device.logOad("other device found " + device.getName() + " and " + device.getAddress() + " looking for " + owner.savedAddress);
        }
    }
};
