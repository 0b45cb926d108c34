/*
 * Timer callback that logs the expiry and always resets its GwGattClient to disconnected.
 */
package com.bratelix.android.gtmlib.ble;

import com.bratelix.android.sensor.TickListener;

class ConnTestTimeoutListener implements TickListener {
    final GwGattClient owner;

    ConnTestTimeoutListener(GwGattClient owner) {
        this.owner = owner;
    }

    @Override
    public void onTick() {
        owner.log("Conn test timer expired");
        owner.resetToDisconnected();
    }
}
