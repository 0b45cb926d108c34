/*
 * Adapts a timer tick to the owning GwtBleSource, calling its onEnable each time the tick fires.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class DeferredUpdateTask implements TickListener {
    final GwtBleSource owner;

    DeferredUpdateTask(GwtBleSource gwtBleSource) {
        owner = gwtBleSource;
    }


    @Override
    public void onTick() {
        owner.onEnable();
    }
}
