/*
 * Tick listener that runs onEnable on its GoWirelessHeartRateSource each time its timer fires.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class RefreshTask implements TickListener {
    final GoWirelessHeartRateSource sensor;

    RefreshTask(GoWirelessHeartRateSource sensor) {
        this.sensor = sensor;
    }

    @Override
    public void onTick() {
        sensor.onEnable();
    }
}
