/*
 * Local broadcast receiver that the owner registers for "NGIO_DEVICE_CLOSED"; on receipt it asks
 * the owning thread to close the device, but only while the owner still marks it open.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceClosedReceiver extends BroadcastReceiver{
        final SensorHandlerThread owner;
        DeviceClosedReceiver(SensorHandlerThread owner){
            this.owner = owner;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (owner) {
                // closeDevice sets deviceOpen to 0 before sending this same broadcast, so the
                // receiver's own notification finds the flag cleared and does not queue a second
                // close.
                if (owner.deviceOpen != 0) {
                    owner.requestDeviceClose();
                }
            }

        }
    }
