package com.bratelix.android.sensor;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies a sensor by its auto id and whether it is analog.
 */
public class SensorId implements Parcelable {

    public boolean analog = false;
    public Integer autoId = null;

    /**
     * Leaves autoId null and analog false.
     */
    public SensorId() {
    }

    public SensorId(int autoId, boolean analog) {
        this.autoId = autoId;
        this.analog = analog;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads autoId, then analog, matching the order in writeToParcel. analog travels as 1 or 0,
     * and a null autoId comes back as -1.
     */
    protected SensorId(Parcel in) {
        autoId = in.readInt();
        analog = in.readInt() == 1; // int to bool
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SensorId) {
            SensorId sid = (SensorId) obj;
            return (sid.autoId == null ? autoId == null : sid.autoId.equals(autoId)) && (sid.analog == analog);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * (autoId == null ? 0 : autoId.hashCode()) + (analog ? 1 : 0);
    }

    @Override
    public String toString() {
        return "SensorId{" +
                "autoId=" + autoId +
                ", analog=" + analog +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((autoId != null) ? autoId.intValue() : -1); // no auto id as -1, as in Sensor2
        dest.writeInt(analog ? 1 : 0);     // bool as int
    }

    public static final Parcelable.Creator CREATOR = new SensorIdCreator();
}
