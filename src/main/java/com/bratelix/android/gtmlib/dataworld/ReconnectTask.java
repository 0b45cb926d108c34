/*
 * Timer task that calls the heart rate source's onEnable at every tick, the same action as
 * PollTask and RefreshTask.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class ReconnectTask implements TickListener {
    final GoWirelessHeartRateSource sensor;

    ReconnectTask(GoWirelessHeartRateSource sensor) {
        this.sensor = sensor;
    }

    @Override
    public void onTick() {
        sensor.onEnable();
    }
}
