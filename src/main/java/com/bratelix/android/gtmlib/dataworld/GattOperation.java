/*
 * Immutable description of one queued GATT request, tied to the owning sensor: the target
 * characteristic or descriptor, either of which may be null, plus the operation type. toString
 * prints an empty UUID for whichever target is absent and needs a non-null operation.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

class GattOperation{
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGattDescriptor descriptor;
    public final GattOperationType operation;
    final BleGattSensor device;
    public GattOperation(BleGattSensor owner, BluetoothGattCharacteristic characteristic_, BluetoothGattDescriptor descriptor_, GattOperationType operation_){
        device = owner;
        characteristic = characteristic_;
        descriptor = descriptor_;
        operation = operation_;
    }

    @Override
    public String toString(){
        return "characteristic uuid: " + (characteristic != null ? characteristic.getUuid() : "") + " descriptor uuid: " + (descriptor != null ? descriptor.getUuid() : "") + " type " + operation.toString();
    }

}
