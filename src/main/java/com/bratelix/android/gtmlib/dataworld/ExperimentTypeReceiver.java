/*
 * Adjusts the owning thread's measurement settings when an "experimentalSetup" broadcast names an
 * experiment type. A motion detector sets typicalDelta to 0.05 and a microphone sets durationMs to
 * 30 ms; any other kind leaves both unchanged.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class ExperimentTypeReceiver extends BroadcastReceiver {
        final SensorHandlerThread owner;
        ExperimentTypeReceiver(SensorHandlerThread owner){
            this.owner = owner;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Enum.valueOf throws if the extra is missing (null) or does not exactly match a
            // SensorKind constant name.
            SensorKind kind = SensorKind.valueOf(intent.getStringExtra("experimentType"));
            if(kind.equals(SensorKind.MOTION_DETECTOR))
            {
                owner.typicalDelta = 0.05f;
            }

            if(kind.equals(SensorKind.MICROPHONE))
            {
                LogSettings.log(LogCategory.Duration, null, "setting duration to 30 ms");

                // updateConnectedSensors sets durationMs back to null whenever it resets the
                // channels, so this value lasts only until the next reset.
                owner.durationMs = 30L;

            }
        }
    }
