/*
 * Timer task that runs GattCallback3.checkRequiredServices with the GATT status captured when the
 * task was built, so the check can happen after a delay.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class DelayedServicesTask implements TickListener {
    final GattCallback3 gattCallback;
    final int status;

    DelayedServicesTask(GattCallback3 gatCallback3, int status) {
        this.gattCallback = gatCallback3;
        this.status = status;
    }

    @Override
    public void onTick() {
        gattCallback.checkRequiredServices(status);
    }
}
