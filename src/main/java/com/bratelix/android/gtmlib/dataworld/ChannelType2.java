/*
 * Lists seven channel kinds, with Unknown as the last constant.
 */
package com.bratelix.android.gtmlib.dataworld;

public enum ChannelType2 {
    Analog10V, Analog5V, DigitalCount, MD, Photogate, Rotary, Unknown;
}
