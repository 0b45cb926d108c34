package com.bratelix.android.gtmlib.dataworld;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

/**
 * Runs each queued op on the sensor thread. The case values must stay equal to the op constants in
 * SensorHandlerThread.
 */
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
        // A message without the key reads as 0, which matches no case.
        final int op = inputMessage.getData().getInt(owner.messageKey);
        LogSettings.log(LogCategory.Duration, null, "handling message with op " + op);
        // only the scan request may run before the device is open
        if(op != 667 && owner.deviceOpen == 0)
            return;

        // Unknown op codes are ignored.
        switch (op)
        {
            case 666:
                LogSettings.log(LogCategory.Ichabod, null, "PRIMAL SCREAM");
                break;
            case 4:
                owner.startBatteryMonitor();
                break;
            case 999:
                owner.clearRecordRequest();
                break;
            case 911:

                owner.startRecordingIfReady();

                break;
            case 1971:
                owner.startSensorScan();
                break;
            case 1492:
                owner.startPolling();
                break;
            case 667:
                owner.scanSensors();
                break;
            case 1999:
                owner.closeDevice();
                break;
        }
    }
}
