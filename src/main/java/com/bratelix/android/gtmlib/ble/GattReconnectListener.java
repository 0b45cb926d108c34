package com.bratelix.android.gtmlib.ble;

import com.bratelix.android.sensor.TickListener;

/**
 * On each tick, resets the client to disconnected unless it already is.
 */
class GattReconnectListener implements TickListener {
    final GwGattClient client;

    GattReconnectListener(GwGattClient client) {
        this.client = client;
    }

    @Override
    public void onTick() {
        // resetToDisconnected closes the GATT, so a tick ends any connection or attempt in
        // progress.
        if (this.client.isDisconnected() == false) {
            this.client.resetToDisconnected();
        }
    }
}
