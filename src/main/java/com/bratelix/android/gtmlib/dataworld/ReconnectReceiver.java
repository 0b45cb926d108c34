/*
 * Listens for device-discovered broadcasts during a firmware upgrade. When the upgrader's saved
 * address reappears while it is waiting for reconnection, it re-enters the upgrader's state
 * machine to reconnect.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class ReconnectReceiver extends BroadcastReceiver {
	final FirmwareUpgrader2 upgrader;
	
	ReconnectReceiver(FirmwareUpgrader2 u){ 
		upgrader = u;
	}
	@Override
	public void onReceive(Context c, Intent i) {
		BluetoothDevice sensor = i
				.getParcelableExtra("ble_device");
		// Only a device whose address equals the saved one counts. A match in any other state is
		// ignored, and other devices are only logged.
		if (upgrader.savedAddress != null 
				&& TextUtils.equals(sensor.getAddress(),upgrader.savedAddress)) {
			if (upgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) { 
				upgrader.handleCharacteristic(null);
			}
		} else {
			upgrader.device.logOad("other device found "+ sensor.getName() + " and " + sensor.getAddress() + " looking for "+upgrader.savedAddress );
		}
	}

}
