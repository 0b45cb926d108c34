/*
 * Lists the UI hooks that BleReconnector and its receivers call as a reconnect cycle moves through
 * its stages, succeeds or fails.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothDevice;

public interface ConnectionCallbacks {
	void onCollectionStop();

	void showStartDialog();
	void showPendingDialog();

	void onFinishUi();

	void refreshAfterCollection();

	void reconnectDevice(BluetoothDevice device);

	void onBleReconnectFailed(String deviceName, String deviceAddress);
}
