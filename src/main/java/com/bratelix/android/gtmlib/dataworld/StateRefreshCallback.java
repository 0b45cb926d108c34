/*
 * On every timer tick, calls onEnable again on the BleGattSensor that was passed in when this
 * listener was built.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class StateRefreshCallback implements TickListener
{
    final BleGattSensor owner;
    
    StateRefreshCallback(BleGattSensor owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onTick()
    {
        owner.onEnable();
    }
}
