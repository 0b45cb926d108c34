/*
 * Record of one GATT operation on a temperature source, made of its characteristic, its descriptor
 * and its kind. All fields are final, and either the characteristic or the descriptor may be null.
 * toString prints an empty UUID for whichever is null, for logging.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

class OperationRequest {
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGattDescriptor descriptor;
    public final OperationType type;
    final GwtTemperatureSource device;

    public OperationRequest(GwtTemperatureSource source, BluetoothGattCharacteristic gattCharacteristic, BluetoothGattDescriptor gattDescriptor, OperationType operationType) {
        device = source;
        characteristic = gattCharacteristic;
        descriptor = gattDescriptor;
        type = operationType;
    }

    @Override
    public String toString() {
        return "characteristic uuid: " + (characteristic != null ? characteristic.getUuid() : "") + " descriptor uuid: " + (descriptor != null ? descriptor.getUuid() : "") + " type " + type.toString();
    }
}
