/*
 * Timer listener that runs GattCallbackHandler.checkServices on each tick, passing the discovery
 * status captured when it was constructed.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class DiscoveryRetryCallback implements TickListener {

    final GattCallbackHandler owner;
    final int status;

    DiscoveryRetryCallback(GattCallbackHandler owner, int status) {
        this.owner = owner;
        this.status = status;
    }

    @Override
    public void onTick() {
        owner.checkServices(status);
    }

}
