/*
 * Tick listener that calls onEnable on its owning BleGattSensor each time the timer fires.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class SensorRefreshCallback implements TickListener {
    final BleGattSensor owner;

    SensorRefreshCallback(BleGattSensor owner) {
        this.owner = owner;
    }

    @Override
    public void onTick() {
        owner.onEnable();
    }
}
