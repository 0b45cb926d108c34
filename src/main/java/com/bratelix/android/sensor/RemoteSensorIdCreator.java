package com.bratelix.android.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RemoteSensorId.CREATOR: rebuilds a RemoteSensorId from a parcel written by its writeToParcel.
 */
final class RemoteSensorIdCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel source) {
        return new RemoteSensorId(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new RemoteSensorId[size];
    }
}
