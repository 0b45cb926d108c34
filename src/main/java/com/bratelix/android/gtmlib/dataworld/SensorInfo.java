/*
 * Groups the descriptive fields for one sensor, meaning names, id, scale, value range, connection
 * type, default and precision, tied to an owner that is fixed at construction.
 */
package com.bratelix.android.gtmlib.dataworld;

public class SensorInfo {
    final SensorColumn owner;
    public String name;
    public String shortName;
    public String id;
    public String description;
    public float scale;
    public float minValue;
    public float maxValue;
    public CurveType connectionType;
    public float defaultValue;
    public int precision;

    public SensorInfo(SensorColumn owner) {
        this.owner = owner;
    }
}
