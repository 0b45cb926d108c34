package com.bratelix.android.gtmlib.dataworld;

/**
 * Represents type of calibration curve.
 *
 */
public enum CurveType {
    /**
     * Names are case-sensitive for valueOf, so TypeUndefined differs in style from the rest.
     */
    linear, thermistor,modifiedpower,linearposition, position, power, quadratic, radiation,rotary,
    TypeUndefined
}
