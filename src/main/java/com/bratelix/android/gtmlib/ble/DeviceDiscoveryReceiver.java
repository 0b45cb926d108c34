/*
 * Handles classic Bluetooth discovery broadcasts for the owning BleReconnector. The first found
 * device with the expected name prefix and the target address is kept, and discovery is cancelled.
 * When discovery finishes, the kept device is handed to reconnectDevice and the reconnector shuts
 * down.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
	final BleReconnector owner;
	
	DeviceDiscoveryReceiver(BleReconnector owner) {
		this.owner = owner;
	}
	
	/**
	 * Only the first match is kept. It stays null if discovery ends without a match, and that null
	 * is what gets passed to reconnectDevice.
	 */
	BluetoothDevice lastDevice = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// A match needs a target, a non-null name with the required prefix, and the stored
			// address. Any later match is ignored once one is kept.
			if (owner.hasTarget && device != null && device.getName() != null
					&& device.getName().startsWith("LabQuest Stream")
					&& device.getAddress().equals(owner.deviceAddress) && lastDevice == null) {
				lastDevice = device;
				// Cancelling ends discovery early. The ACTION_DISCOVERY_FINISHED broadcast that
				// follows runs the reconnect branch below.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			owner.log("attempting to reconnect to 1 " + owner.deviceName);
			owner.callbacks.reconnectDevice(lastDevice);
			owner.callbacks.refreshAfterCollection();
			owner.shutdown();
		}
	}
}
