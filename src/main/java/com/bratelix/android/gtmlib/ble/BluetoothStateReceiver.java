/*
 * Follows adapter state changes for the owning BleReconnector and moves the reconnect cycle
 * forward. On STATE_OFF it stops collection and, during a cycle, re-enables the adapter. On
 * STATE_ON it registers the device receivers and, during a cycle, starts the search and the
 * timeout timer. It shuts down at once when there is no target.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

class BluetoothStateReceiver extends BroadcastReceiver {
	final BleReconnector owner;
			
	BluetoothStateReceiver(BleReconnector owner) {
		this.owner = owner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
				// This is reached both after a user turns Bluetooth off and after toggleBluetooth
				// turns it off. Only the latter sets restartBluetooth and powers the adapter back
				// on.
				case BluetoothAdapter.STATE_OFF:
					owner.callbacks.onCollectionStop();
					owner.log("STATE_OFF");
					if (owner.restartBluetooth) {
						BluetoothAdapter.getDefaultAdapter().enable();
					}
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					owner.log("STATE_TURNING_OFF");
					break;
				case BluetoothAdapter.STATE_ON:
					{
					owner.log("STATE_ON");
					// Receivers are registered on every STATE_ON while the cycle is running, even
					// when this object did not start the cycle.
					LocalBroadcastManager.getInstance(owner.context).registerReceiver(owner.bleReceiver, new IntentFilter("gwt_device_discovered"));
					
					IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
					owner.context.registerReceiver(owner.deviceReceiver, filter);
					// The flag is set once the first registration is done. stopCycle then
					// unregisters deviceReceiver once, which removes both of its filters.
					owner.receiversRegistered = true;
					filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					owner.context.registerReceiver(owner.deviceReceiver, filter);

					owner.callbacks.showPendingDialog();
					
					// The flag is cleared first, so a later STATE_ON does not start a second
					// search.
					if (owner.restartBluetooth)  {
						owner.restartBluetooth = false;
						
						if (owner.hasTarget) {
							// When no scanner exists yet and sensors are supported, a BLE scanner
							// is created and a scan is scheduled; BleDeviceReceiver picks up the
							// result. Otherwise classic discovery runs, and
							// DeviceDiscoveryReceiver handles it.
							if (owner.connection == null && owner.handler.isSensorSupported()) {
								owner.callbacks.onFinishUi();
								owner.log("STATE_ON RECONNING");
								owner.connection = owner.createConnection(owner.context);
								owner.connection.scheduleScan(true);
								owner.reconnectTimer.start();
							} else {
								owner.callbacks.onFinishUi();
								owner.log("STATE_ON RECONNING");
								BluetoothAdapter.getDefaultAdapter().startDiscovery();
								owner.reconnectTimer.start();
							}
						} else {
							owner.callbacks.refreshAfterCollection();
							owner.log("STATE_ON DISMISSING");
							owner.shutdown();
						}
						
					}
					}
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					owner.log("STATE_TURNING_ON");
					break;
			}               
		}       
	}
}
