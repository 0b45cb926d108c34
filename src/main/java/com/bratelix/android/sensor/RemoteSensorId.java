/*
 * Identifies a remote sensor by address, SensorType and an integer auto id, using -1 when no id is
 * given. It can travel as a Parcel or as a semicolon-joined string. Equality and hashing use all
 * three fields, so instances can serve as map keys.
 */
package com.bratelix.android.sensor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class RemoteSensorId implements Parcelable {
	
	
	public static final Parcelable.Creator CREATOR = new RemoteSensorIdCreator();
	
	public String address;	
	public SensorType sourceType;
	public Integer autoId=-1;
	
	/**
	 * Reads the fields in the same order writeToParcel writes them; the type is rebuilt from its
	 * name with SensorType.valueOf.
	 */
	protected RemoteSensorId(Parcel in){
		address = in.readString();
		sourceType = SensorType.valueOf(in.readString());
		autoId = in.readInt();
	}

	public RemoteSensorId(String mACAddress, SensorType mType, Integer mAutoId) {
		super();
		this.address = mACAddress;
		this.sourceType = mType;
		this.autoId = mAutoId;
		// A null id becomes -1, so equal sensors built with null or -1 compare equal.
		if(this.autoId == null){
			this.autoId = -1;
		}
	}//end constructor	
	
	/**
	 * Expects the address;TYPE;id shape that toSerialString produces; a string with fewer than
	 * three parts throws ArrayIndexOutOfBoundsException, and an unknown type name throws
	 * IllegalArgumentException.
	 */
	public RemoteSensorId(String fromSerializedString){
	    final String[] splitString = TextUtils.split(fromSerializedString,";");
		    
		this.address = splitString[0];
		sourceType = SensorType.valueOf(splitString[1]);
		autoId = Integer.valueOf(splitString[2]);		
	}

	public String toSerialString(){
		// A null autoId is written as -1, matching the constructor default, so the string still
		// parses back.
		String[] ret = new String[]{address, sourceType.toString(), (autoId == null ? "-1" : autoId.toString())};
	
		return TextUtils.join(";",ret);	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RemoteSensorId that = (RemoteSensorId) o;

		if (address != null ? !address.equals(that.address) : that.address != null)
			return false;
		if (sourceType != that.sourceType)
			return false;
		return autoId != null ? autoId.equals(that.autoId) : that.autoId == null;

	}

	@Override
	public int hashCode() {
		int hash = 0;
		hash = 31 * hash + (address != null ? address.hashCode() : 0);
		hash = 31 * hash + (sourceType != null ? sourceType.hashCode() : 0);
		hash = 31 * hash + (autoId != null ? autoId.hashCode() : 0);
		return hash;
	}

	@Override
	public String toString() {
		return "RemoteSensorId{" +
						"mAddress='" + address + '\'' +
						", mSrcType=" + sourceType +
						", mAutoId=" + autoId +
						'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(sourceType.toString());
		// writeInt unboxes autoId, so it must be non-null when parceled.
		dest.writeInt(autoId);
	}
	
}
