/*
 * Timer callback that resets its GwGattClient to disconnected on each tick where isConnected() is
 * false, and leaves a connected client alone.
 */
package com.bratelix.android.gtmlib.ble;

import com.bratelix.android.sensor.TickListener;

class IdleCheckListener implements TickListener {
    final GwGattClient owner;

    IdleCheckListener(GwGattClient owner) {
        this.owner = owner;
    }

    @Override
    public void onTick() {
        if (!owner.isConnected()) {
            owner.resetToDisconnected();
        }
    }
}
