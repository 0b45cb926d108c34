/*
 * Handler bound to the sensor thread's looper that reads an op code from each message's bundle
 * under the owner's messageKey and calls the matching owner method on that thread. Every message
 * except the scan request is dropped while the owner's deviceOpen is 0. The constructor therefore
 * queues the scan request (scanSensors) before any other work can run.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class SensorHandler extends Handler
{
    final SensorHandlerThread owner;

    SensorHandler(SensorHandlerThread owner, Looper looper)
    {
        super(looper);
        this.owner = owner;
    }
    @Override
    public void handleMessage(Message inputMessage)
    {
        // Bundle.getInt returns 0 when the key is absent; 0 matches no case, so such a message
        // does nothing.
        final int op = inputMessage.getData().getInt(owner.messageKey);
        LogSettings.log(LogCategory.Duration, null, "handling message with op " + op);
        // only the scan request may run before the device is open
        if(op != SensorHandlerThread.opScanSensors && owner.deviceOpen == 0)
            return;

        // Codes with no case fall through without effect; the called owner methods are
        // synchronized on the owner, so they serialize with the request methods on other threads.
        switch (op)
        {
            case SensorHandlerThread.opDebugPing:
                LogSettings.log(LogCategory.Ichabod, null, "PRIMAL SCREAM");
                break;
            case SensorHandlerThread.opBatteryLevel:
                owner.startBatteryMonitor();
                break;
            case SensorHandlerThread.opResetChannels:
                owner.clearRecordRequest();
                break;
            case SensorHandlerThread.opStartRecording:

                owner.startRecordingIfReady();

                break;
            case SensorHandlerThread.opFindSensors:
                owner.startSensorScan();
                break;
            case SensorHandlerThread.opStartPolling:
                owner.startPolling();
                break;
            case SensorHandlerThread.opScanSensors:
                owner.scanSensors();
                break;
            case SensorHandlerThread.opCloseDevice:
                owner.closeDevice();
                break;
        }
    }
}
