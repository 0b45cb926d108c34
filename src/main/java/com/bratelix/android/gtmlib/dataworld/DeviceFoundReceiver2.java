/*
 * Listens for device-discovered broadcasts, which OadUpgrader registers it for under
 * "gwt_device_discovered". When the device's address matches the upgrader's saved address and the
 * upgrader is waiting for a reconnect, it moves the upgrade on by calling
 * handleCharacteristic(null); any other device is only logged.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class DeviceFoundReceiver2 extends BroadcastReceiver {

  final OadUpgrader upgrader;

  DeviceFoundReceiver2(OadUpgrader upgrader) {
    this.upgrader = upgrader;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("ble_device");
    // With a null saved address, every broadcast falls to the logging branch.
    if (upgrader.deviceAddress != null &&
            TextUtils.equals(device.getAddress(), upgrader.deviceAddress)) {
      // A matching device found in any other state is ignored.
      if (upgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
        upgrader.handleCharacteristic(null);
      }
    } else {
      upgrader.connection.logOad("other device found " + device.getName() + " and " +
              device.getAddress() + " looking for " + upgrader.deviceAddress);
    }
  }
}
