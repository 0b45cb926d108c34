/*
 * Sensor2 parcels these constants by name and reads them back with valueOf, so a renamed constant
 * no longer matches data already written.
 */
package com.bratelix.android.sensor;

/**
 * Enumerates the types of sensors
 */
public enum SensorType {
    UNSET,
    BUILT_IN_SENSORS,
    SPECIFY,
    CONNECTED_SCIENCE,
    MANUAL,
    PREDICTION_X,
    PREDICTION_Y,
    GWT,
    GWEA_MV,
    GWEA_PH,
    GW_LINK,
    DUMB_SENSOR,
    HRM,
    CANNED,
    EVENT,
    LQSTREAM,
    EMPTY_INTERFACE;
}
