/*
 * A SensorColumn whose copy constructor copies name, channel, gain, type and units from another
 * instance. It then gives the copy a new calibration and SensorInfo and fills them field by field
 * from the other's, logging a warning when either is missing.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.util.Log;

import java.util.Set;

public class SensorInfo2 extends SensorColumn {
    public SensorInfo2() {
    }

    public SensorInfo2(SensorInfo2 other) {
        name = other.getName();
        channelId = other.channelId;
        gain = other.gain;
        type = other.type;
        units = other.units;

        // Default calibration values are copied entry by entry, while the inner calibration is set
        // to null rather than copied; if other has no calibration, the copy keeps a fresh,
        // unfilled one.
        calibration = new SensorCalibration(this);

        // copy the previous calibration
        if (other.calibration != null) {

            Set<Integer> keys = other.calibration.defaultValues.keySet();
            for (Integer i: keys) {
                calibration.defaultValues.put(i, other.calibration.defaultValues.get(i));
            }
            calibration.calibration = null;
            calibration.curveType = other.calibration.curveType;
            calibration.label = other.calibration.label;
            calibration.calibrated = other.calibration.calibrated;
        } else {
            Log.w("VST", "unable to clone bta sesnor " + channelId + " calibration");
        }

        // copy the previous units
        sensorInfo = new SensorInfo(this);
        // A new SensorInfo is created either way, so the copy never shares the other's instance.
        if (other.sensorInfo != null) {
            sensorInfo.shortName = other.sensorInfo.shortName;
            sensorInfo.name = other.sensorInfo.name;
            sensorInfo.precision = other.sensorInfo.precision;
            sensorInfo.scale = other.sensorInfo.scale;
            sensorInfo.maxValue = other.sensorInfo.maxValue;
            sensorInfo.minValue = other.sensorInfo.minValue;
            sensorInfo.description = other.sensorInfo.description;
            sensorInfo.id = other.sensorInfo.id;
            sensorInfo.defaultValue = other.sensorInfo.defaultValue;
            sensorInfo.connectionType = other.sensorInfo.connectionType;
        } else {
            Log.w("VST", "unable to clone bta sesnor " + channelId + " units");
        }
    }
}
