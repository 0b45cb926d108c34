/*
 * Kinds of GATT operation that can be queued against a characteristic or descriptor.
 */
package com.bratelix.android.gtmlib.dataworld;

enum GattOperationType2 {
  NONE,
  READ,
  WRITE,
  ENABLE,
  DISABLE,
  DESCRIPTOR_ENABLE,
  DESCRIPTOR_DISABLE
}
