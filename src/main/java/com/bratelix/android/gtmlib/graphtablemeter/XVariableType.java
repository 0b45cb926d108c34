package com.bratelix.android.gtmlib.graphtablemeter;

/**
 * Kinds of x variable a fit curve reports through getXType.
 */
public enum XVariableType {
    NONE,
    POWER,
    POLYNOMIAL,
    RADIANS,
    CUSTOM
}
