/*
 * Timer listener that, on each tick, calls onEnable on the temperature source it was built with.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class DeferredUpdate implements TickListener {
    final GwtTemperatureSource device;

    DeferredUpdate(GwtTemperatureSource source) {
        device = source;
    }

    @Override
    public void onTick() {
        device.onEnable();
    }
}
