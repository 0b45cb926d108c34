/*
 * Holds one GATT operation as final fields: the source it belongs to, the characteristic and
 * descriptor it targets, and its GattOperationType4 kind.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

// a GATT operation on a characteristic or descriptor.
class GattOperation3 {
    final GoWirelessHeartRateSource sensor;
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGattDescriptor descriptor;
    public final GattOperationType4 type;

    public GattOperation3(GoWirelessHeartRateSource sensor, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, GattOperationType4 type) {
        this.sensor = sensor;
        this.characteristic = characteristic;
        this.descriptor = descriptor;
        this.type = type;
    }

    /**
     * Either target may be null and then prints as an empty UUID; type must not be null, or
     * toString throws.
     */
    @Override
    public String toString() {
        return "characteristic uuid: " + (characteristic != null ? characteristic.getUuid() : "") +
                " descriptor uuid: " +  (descriptor != null ? descriptor.getUuid() : "") +
                " type " + type.toString();
    }
}
