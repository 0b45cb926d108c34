/*
 * Timer listener that holds a GATT callback and a service-discovery status, and on each tick runs
 * checkServices with that status.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class DelayedServicesCheck implements TickListener {
    final GattCallback2 gattCallback;
    final int flag;

    DelayedServicesCheck(GattCallback2 callback, int myFlag) {
        gattCallback = callback;
        flag = myFlag;
    }

    @Override
    public void onTick() {
        gattCallback.checkServices(flag);
    }
}
