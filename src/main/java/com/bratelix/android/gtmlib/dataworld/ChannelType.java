package com.bratelix.android.gtmlib.dataworld;

/**
 * This is used to define an input channel on the sensor interface.
 *
 */
public enum ChannelType {
    /**
     * TypeUndef is what a new SensorColumn starts with.
     */
    analog, digital,TypeUndef

}
