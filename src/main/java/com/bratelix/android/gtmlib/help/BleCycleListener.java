/*
 * Handles a tap on the Bluetooth cycle control. It refreshes the activity's connection flag,
 * copies the source device's address and name while online, then starts the reconnect cycle.
 */
package com.bratelix.android.gtmlib.help;

import android.bluetooth.BluetoothDevice;
import android.view.View;

class BleCycleListener implements View.OnClickListener {
	final HelpGwActivity activity;
	BleCycleListener(HelpGwActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.connected = activity.dataService.isOnline();
		if (activity.connected) {
			// The source data is cast to BluetoothDevice only after isOnline returned true.
			activity.deviceAddress = ((BluetoothDevice)activity.dataService.getSourceData()).getAddress();
			activity.deviceName =((BluetoothDevice)activity.dataService.getSourceData()).getName();
		}
		activity.startBleConnection();
	}
	
}
