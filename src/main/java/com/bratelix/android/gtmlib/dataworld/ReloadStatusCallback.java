/*
 * On each tick, has the owning DataSyncController start a fresh status fetch through
 * startStatusTask; resetBoundsIf installs it.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class ReloadStatusCallback implements TickListener
{
    final DataSyncController owner;
    
    ReloadStatusCallback(DataSyncController owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onTick()
    {
        owner.startStatusTask();
    }
}
