/*
 * Defines two signal kinds, digital and TypeUndef.
 */
package com.bratelix.android.gtmlib.dataworld;

public enum SignalType {
    digital, TypeUndef;
}
