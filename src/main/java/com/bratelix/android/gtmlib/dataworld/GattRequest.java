/*
 * Bundles one GATT operation: the target characteristic, an optional descriptor, the operation
 * kind and the owning connection, all fixed in final fields at construction.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

class GattRequest {

  public final BluetoothGattCharacteristic characteristic;
  public final BluetoothGattDescriptor descriptor;
  public final GattOperationType2 type;
  final BleDataWorld connection;

  public GattRequest(BleDataWorld connection, BluetoothGattCharacteristic characteristic,
                     BluetoothGattDescriptor descriptor, GattOperationType2 type) {
    this.connection = connection;
    this.characteristic = characteristic;
    this.descriptor = descriptor;
    this.type = type;
  }

  @Override
  public String toString() {
    // A missing characteristic or descriptor prints as an empty UUID, but type must be non-null
    // because toString is called on it.
    return "characteristic uuid: " + (characteristic != null ? characteristic.getUuid() : "") +
            " descriptor uuid: " + (descriptor != null ? descriptor.getUuid() : "") +
            " type " + type.toString();
  }
}
