/*
 * Four link phases, whose ordinal values follow the declaration order shown.
 */
package com.bratelix.android.gtmlib.ble;

public enum ConnectionState {
    DISCONNECTING,

    DISCONNECTED,


    CONNECTING,
    CONNECTED
}
