/*
 * Kinds of queued GATT request: read, write, and subscription changes on characteristics or
 * descriptors.
 */
package com.bratelix.android.gtmlib.dataworld;

enum GattOperationType {
    NONE,
    READ,
    WRITE,
    ENABLE_NOTIFICATION,
    ENABLE_INDICATION,
    DISABLE,
    DESCRIPTOR_ENABLE,
    DESCRIPTOR_INDICATION,
    DESCRIPTOR_DISABLE
}
