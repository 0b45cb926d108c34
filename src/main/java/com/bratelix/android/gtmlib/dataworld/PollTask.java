/*
 * Timer task that calls onEnable on its GoWirelessHeartRateSource at every tick.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class PollTask implements TickListener {

    final GoWirelessHeartRateSource sensor;

    PollTask(GoWirelessHeartRateSource sensor) {
        this.sensor = sensor;
    }

    @Override
    public void onTick() {
        sensor.onEnable();
    }
}
