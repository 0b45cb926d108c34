/*
 * Defines the GATT client events as an interface. Connection changes arrive as a ConnectionState
 * rather than a raw integer, and implementations also answer isNullListener.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattClientCallback {

	void onServicesDiscovered(int status);

	/**
	 * Here newState is already mapped to ConnectionState; status is passed through as an integer.
	 */
	void onConnectionStateChange(int status, ConnectionState newState);

	void onCharacteristicChanged(BluetoothGattCharacteristic c);

	void onCharacteristicWrite(
			BluetoothGattCharacteristic characteristic, int status);

	void onDescriptorWrite(BluetoothGattDescriptor desc, int status);

	boolean isNullListener();

	void onCharacteristicRead(BluetoothGattCharacteristic characteristic,
			int status);
}
