/*
 * The kinds of GATT operation that an OperationRequest can record.
 */
package com.bratelix.android.gtmlib.dataworld;

enum OperationType {
    NONE,
    READ,
    WRITE,

    ENABLE,

    DISABLE,
    DESCRIPTOR_ENABLE,
    DESCRIPTOR_DISABLE
}
