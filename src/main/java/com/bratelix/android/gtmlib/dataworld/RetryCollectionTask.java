/*
 * Carries a services-discovered status to a timer tick, so that handleServicesDiscovered runs
 * later with the status captured at setup.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class RetryCollectionTask implements TickListener {
    final GattCallback gattCallback;
    final int status;

    RetryCollectionTask(GattCallback gattCallback, int status) {
        this.gattCallback = gattCallback;
        this.status = status;
    }


    @Override
    public void onTick() {
        this.gattCallback.handleServicesDiscovered(this.status);
    }
}
