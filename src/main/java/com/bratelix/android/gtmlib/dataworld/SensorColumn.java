/*
 * Base description of a sensor: its name, channel, types and a SensorCalibration bound to this
 * object. Both label methods return null in this class. Each id builder joins a fixed prefix to a
 * sanitized name.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class SensorColumn {
    public String name;
    public float gain;
    public int channelId;
    public SensorCalibration calibration;
    public ChannelType channelType;
    public SignalType type;
    protected SensorType units;
    public SensorInfo sensorInfo;
    public List values;

    public SensorColumn() {
        this.calibration = new SensorCalibration(this);
        this.type = SignalType.TypeUndef;
        this.channelType = ChannelType.TypeUndef;
        this.units = SensorType.Undefined;
        this.values = new LinkedList();
    }

    public void reset() {
    }

    public String getLabel(Context context) {
        return null;
    }

    public String getLabelForSensor(Context context, SensorInfo sensor) {
        return null;
    }

    /**
     * For channelId 3 and sensor name "a/b", the id is "sensorcolumnaperb_3".
     */
    protected String buildColumnId(SensorInfo sensor) {
        return "sensorcolumn" + this.sanitizeName(sensor.name) + "_" + String.valueOf(this.channelId);
    }

    protected String buildSensorName() {
        return "sensor" + this.sanitizeName(this.name);
    }

    protected String buildFamilyName() {
        return "sensorfamily" + this.sanitizeName(this.name);
    }

    /**
     * Replaces characters in this order: "+" with plus, "-" with minus, space with _space_, "%"
     * with PCT and "/" with per. For example, "pH-2 %" becomes "pHminus2_space_PCT". A null name
     * throws NullPointerException.
     */
    public String sanitizeName(String name) {
        return name.replaceAll("\\+", "plus").replaceAll("-", "minus").replaceAll(" ", "_space_").replaceAll("%", "PCT").replaceAll("/", "per");
    }

    public String getName() {
        return this.name;
    }
}
