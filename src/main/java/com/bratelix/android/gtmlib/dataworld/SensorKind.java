package com.bratelix.android.gtmlib.dataworld;

/**
 * Experiment type sent by name in the "experimentalSetup" broadcast ("experimentType" extra).
 */
public enum SensorKind {
    MOTION_DETECTOR,
    MICROPHONE;
}
