/*
 * Rebuilds Sensor2 objects through Sensor2's Parcel constructor and sizes arrays for them; the
 * untyped Creator methods forward to the typed ones, and Sensor2.CREATOR holds an instance.
 */
package com.bratelix.android.sensor;

import android.os.Parcel;
import android.os.Parcelable;

final class SensorCreator implements Parcelable.Creator {

    public Sensor2 createSensor(Parcel source) {
        return new Sensor2(source);
    }

    public Sensor2[] newSensorArray(int size) {
        return new Sensor2[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return createSensor(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newSensorArray(size);
    }
}
