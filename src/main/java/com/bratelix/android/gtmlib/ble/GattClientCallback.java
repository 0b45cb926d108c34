package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Callbacks for a GATT client connection. The read, write and descriptor methods also receive the
 * operation's status code.
 */
public interface GattClientCallback {

	void onStateChanged(int newState);

	void notifyValue(int index, ConnectionState value);

	void onCharacteristicChanged(BluetoothGattCharacteristic c);

	void onCharacteristicWrite(
			BluetoothGattCharacteristic characteristic, int status);

	void onDescriptorWrite(BluetoothGattDescriptor desc, int status);

	boolean isReady();

	void onCharacteristicRead(BluetoothGattCharacteristic characteristic,
			int status);
}
