/*
 * Timer callback that resets its GwGattClient to disconnected on each tick where isConnected() is
 * false, and otherwise does nothing.
 */
package com.bratelix.android.gtmlib.ble;

import com.bratelix.android.sensor.TickListener;

class RetryCheckListener implements TickListener {
    final GwGattClient owner;

    RetryCheckListener(GwGattClient owner) {
        this.owner = owner;
    }

    @Override
    public void onTick() {
        if (!owner.isConnected()) {
            owner.resetToDisconnected();
        }
    }
}
