/*
 * A DataSource whose bounds reset only calls the base class and then signals setup complete,
 * creating no data set of its own.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;

import com.bratelix.android.sensor.Sensor2;

public class ResultSensor extends DataSource {
    public ResultSensor(Context context) {
        super(context);
    }

    @Override
    public void resetBoundsIf(Sensor2 sensor, boolean reset) {
        super.resetBoundsIf(sensor, reset);

        notifySetupComplete();
    }
}
