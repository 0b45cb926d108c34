/*
 * Bundles one GATT request: its connection, its target characteristic or descriptor, and the kind
 * of operation, all fixed at construction.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

class GattOperation2 {

    final GwtBleSource connection;
    public final BluetoothGattCharacteristic characteristic;
    /**
     * Either this or characteristic may be null, and toString allows for both.
     */
    public final BluetoothGattDescriptor descriptor;
    public final GattOperationType3 operationType;

    public GattOperation2(
            GwtBleSource connection,
            BluetoothGattCharacteristic characteristic,
            BluetoothGattDescriptor descriptor,
            GattOperationType3 operationType) {
        this.connection = connection;
        this.characteristic = characteristic;
        this.descriptor = descriptor;
        this.operationType = operationType;
    }
    @Override
    public String toString() {
        // A null characteristic or descriptor prints as an empty UUID, so a descriptor-only
        // operation still logs readably.
        return "characteristic uuid: " +
                (characteristic != null
                        ? characteristic.getUuid() : "") +
                " descriptor uuid: " +
                (descriptor != null
                        ? descriptor.getUuid() : "") +
                " type " +
                operationType.toString();
    }
}
