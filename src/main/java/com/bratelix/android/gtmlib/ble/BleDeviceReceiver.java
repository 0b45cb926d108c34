/*
 * Handles the local "gwt_device_discovered" broadcast that BluetoothStateReceiver registers once
 * the adapter is on. It compares the announced device with the owning BleReconnector's target. On
 * a match it asks the callbacks to reconnect and refresh, then shuts the reconnector down, which
 * unregisters this receiver.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class BleDeviceReceiver extends BroadcastReceiver {
	
	final BleReconnector owner;
	
	BleDeviceReceiver(BleReconnector owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast has to carry a BluetoothDevice under "ble_device", because getAddress is
		// called on it without a null check.
		BluetoothDevice device = intent.getParcelableExtra("ble_device");
		
		// The first match is on the stored address string. This is the only match possible when
		// the target came from a name and address with no device object.
		if (owner.hasTarget && TextUtils.equals(device.getAddress(), owner.deviceAddress)) {
			owner.log("attempting to reconnect to 2 " + owner.deviceName);
			owner.callbacks.reconnectDevice(device);
			owner.callbacks.refreshAfterCollection();
			owner.shutdown();	
		} else if (owner.hasTarget && owner.device != null && TextUtils.equals(device.getAddress(), owner.device.getAddress())) {
			owner.log("attempting to reconnect to 3 " + owner.device.getName());
			owner.callbacks.reconnectDevice(device);
			owner.callbacks.refreshAfterCollection();
			owner.shutdown();		
		}
		else {
			owner.log("scan skippoing " + device.getName());
		}
	}
}
