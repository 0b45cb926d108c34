/*
 * Holds an invalid-reading marker and the labels that Sensor2's intent constructor matches to
 * choose the GWEA pH, GWEA mV or GW link type.
 */
package com.bratelix.android.sensor;

/**
 * Sensor related constants
 */
public final class SensorConstants {

    public static final Double INVALID_VALUE = -123456.789;
    public static String MV_MODE_LABEL = "GWEA in mV mode";
    public static String PH_MODE_LABEL = "GWEA in pH mode";
    public static String GW_LINK_NO_SENSOR_LABEL = "GW link with no attached sensor";
    public static String GW_LINK_SENSOR_LABEL = "GW link with sensor attached";

}
