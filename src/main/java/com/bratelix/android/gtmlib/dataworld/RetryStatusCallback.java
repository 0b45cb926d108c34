/*
 * On each tick, has the owning DataSyncController start a new status fetch through
 * startStatusTask; startSession installs it.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class RetryStatusCallback implements TickListener
{
    final DataSyncController owner;
    
    RetryStatusCallback(DataSyncController owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onTick()
    {
        owner.startStatusTask();
    }
}
