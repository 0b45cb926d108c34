/*
 * Kinds of operation a GattOperation3 can carry, including NONE.
 */
package com.bratelix.android.gtmlib.dataworld;

enum GattOperationType4 {
    NONE,
    READ,
    WRITE,
    ENABLE,
    DISABLE,
    DESCRIPTOR_ENABLE,
    DESCRIPTOR_DISABLE,
}
