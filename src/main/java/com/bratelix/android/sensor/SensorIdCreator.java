package com.bratelix.android.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SensorId.CREATOR: rebuilds a SensorId from a parcel written by its writeToParcel.
 */
final class SensorIdCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return new SensorId(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new SensorId[size];
    }
}
