/*
 * Repeats updateConnectedSensors once a second on the owner's handler while scanning is active,
 * the device is open and data polling is off. When any of these fails it stops reposting, so
 * requestPolling or a close ends the loop.
 */
package com.bratelix.android.gtmlib.dataworld;

class SensorScanRunnable implements Runnable
{
    private SensorHandlerThread owner;

    SensorScanRunnable(SensorHandlerThread owner)
    {
        this.owner = owner;
    }
    @Override
    public void run() {
        synchronized (owner) {
            if(owner.dataPolling == 0) {
                if (owner.scanActive != 0 && owner.deviceOpen != 0) {
                    owner.updateConnectedSensors();
                    owner.handler.postDelayed(this, 1000);
                }
            }
        }
    }
}
