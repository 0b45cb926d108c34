/*
 * Represents one sensor channel as a SensorColumn. The constructors either fill in placeholder
 * settings or copy another BtaSensor field by field. configure later replaces the display name,
 * units, precision, range and gain. The label reported to callers is the name given to configure,
 * so it stays null until configure runs.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

public class BtaSensor extends SensorColumn {
    /**
     * Set only by configure and not copied by the copy constructor. Both label methods return it.
     */
    private String sensorName;

    /**
     * Placeholder setup: channel -1, gain 0.5, default calibration points 0→0 and 1→1000, and a
     * 0–5000 mV display range with two decimals.
     */
    public BtaSensor() {
        name = "DUMB";
        channelId = -1;
        gain = .5f;
        type = SignalType.TypeUndef;
        units = SensorType.Undefined;
        calibration.defaultValues.put(1, 1000f);
        calibration.defaultValues.put(0, 0f);
        calibration.curveType = CurveType.TypeUndefined;
        sensorInfo = new SensorInfo(this);
        sensorInfo.description = "mV";
        sensorInfo.minValue = 0;
        sensorInfo.maxValue = 5000;
        sensorInfo.precision = 2;
    }
    /**
     * Same placeholder setup as the no-argument constructor, but bound to the given channel id.
     */
    public BtaSensor(int channelId) {
        name = "DUMB";
        this.channelId = channelId;
        gain = .5f;
        type = SignalType.TypeUndef;
        units = SensorType.Undefined;
        calibration.defaultValues.put(1, 1000f);
        calibration.defaultValues.put(0, 0f);
        calibration.curveType = CurveType.TypeUndefined;
        sensorInfo = new SensorInfo(this);
        sensorInfo.description = "mV";
        sensorInfo.minValue = 0;
        sensorInfo.maxValue = 5000;
        sensorInfo.precision = 2;
    }
    public BtaSensor(BtaSensor source) {
        name = source.getName();
        channelId = source.channelId;
        gain = source.gain;
        type = source.type;
        units = source.units;
        // The copy gets its own SensorCalibration bound to this sensor. The default points are
        // then copied entry by entry, and the inner calibration field is left null.
        calibration = new SensorCalibration(this);
        // A null source calibration or sensorInfo only logs a warning, and the copy keeps the new,
        // unfilled object.
        if (source.calibration != null) {
            for (Integer id : source.calibration.defaultValues.keySet()) {
                calibration.defaultValues.put(
                        id,
                        source.calibration.defaultValues.get(id));
            }
            calibration.calibration = null;
            calibration.curveType = source.calibration.curveType;
            calibration.label = source.calibration.label;
            calibration.calibrated = source.calibration.calibrated;
        } else
            Log.w("VST", "unable to clone bta sesnor " + channelId + " calibration");
        sensorInfo = new SensorInfo(this);
        if (source.sensorInfo != null) {
            sensorInfo.shortName = source.sensorInfo.shortName;
            sensorInfo.name = source.sensorInfo.name;
            sensorInfo.precision = source.sensorInfo.precision;
            sensorInfo.scale = source.sensorInfo.scale;
            sensorInfo.maxValue = source.sensorInfo.maxValue;
            sensorInfo.minValue = source.sensorInfo.minValue;
            sensorInfo.description = source.sensorInfo.description;
            sensorInfo.id = source.sensorInfo.id;
            sensorInfo.defaultValue = source.sensorInfo.defaultValue;
            sensorInfo.connectionType = source.sensorInfo.connectionType;
        } else
            Log.w("VST", "unable to clone bta sesnor " + channelId + " units");
    }

    @Override
    public String getLabel(Context context) {
        // Returns the name set by configure, or null before configure has run.
        return sensorName != null ? sensorName : null;
    }
    @Override
    public String getLabelForSensor(Context context, SensorInfo info) {
        return sensorName != null ? sensorName : null;
    }
    @Override
    public void reset() {
        // Clears only the calibration; the configured name, gain and display info stay.
        calibration.clearCalibration();
    }

    /**
     * The units string becomes both the short name and the description, and gain, precision and
     * the min/max range replace the placeholder values.
     */
    public void configure(String dableName, String dableUnits, int dablePrecision, float dableMin, float dableMax, float dableGain) {
        LogSettings.log(LogCategory.BtaSensor, null, "aaplying dds values: name " + dableName + " units " + dableUnits);
        gain = dableGain;
        sensorName = dableName;
        sensorInfo.shortName = dableUnits;
        sensorInfo.description = dableUnits;
        sensorInfo.precision = dablePrecision;
        sensorInfo.minValue = dableMin;
        sensorInfo.maxValue = dableMax;
    }
}
