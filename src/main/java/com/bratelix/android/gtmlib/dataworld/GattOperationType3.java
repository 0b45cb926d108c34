/*
 * Kinds of GATT request that GattOperation2 carries and queueOperation calls pass.
 */
package com.bratelix.android.gtmlib.dataworld;

enum GattOperationType3 {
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
