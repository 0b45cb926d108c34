/*
 * Decodes a record from a raw byte buffer: name, column name, significant-figure fields, sample
 * period, y range, page count, active page and three calibration pages. It also passes through an
 * Android Parcel; the Parcel constructor and writeToParcel must keep the same field order.
 * findCalibration chooses the page whose units match the units the caller expects, starting with
 * the active page. Both constructors derive the photogate flag from sigFigs.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DdsRecord implements Parcelable {
	/**
	 * Byte at offset 68 plus one; a stored 0 means one valid page.
	 */
	int numValidPages;
	/**
	 * Raw signed byte at offset 69.
	 */
	int activePageIndex;
	public String name;
	public String columnName;
	public float yMin;
	public float yMax;
	public int sigFigs;
	public int sigFigsCount;
	public float period;
	public boolean photogate;
	/**
	 * Calibration pages in page order; the byte-buffer constructor always adds three.
	 */
	List calibrations = new ArrayList();
	/**
	 * Reads fields in exactly the order writeToParcel writes them. photogate is not parceled but
	 * recomputed from sigFigs.
	 */
	protected DdsRecord(Parcel in) {
		name=in.readString();
		columnName=in.readString();
		sigFigs=in.readInt();
		photogate= isPhotogateType(sigFigs);
		sigFigsCount=in.readInt();
		period=in.readFloat();
		yMin=in.readFloat();
		yMax=in.readFloat();
		numValidPages=in.readInt();
		activePageIndex=in.readInt();
		int count = in.readInt();
		for (int i=0;i<count; i++) {
			float k0=in.readFloat();
			float k1=in.readFloat();
			float k2=in.readFloat();
			String units=in.readString();
			Calibration cal=new Calibration(this,k0,k1,k2, units);
			calibrations.add(cal);
		}
	}

	/**
	 * Reads at absolute offsets, ignoring the buffer's position: name from 8 (up to 20 bytes,
	 * zero-terminated), column name from 28 (up to 12), then offsets 41, 48, 58, 59, 63, 68 and
	 * 69, and three 19-byte pages from 70. The buffer must therefore hold at least 127 bytes.
	 */
	public DdsRecord(ByteBuffer bb) {
		// get returns a signed byte, so stored values above 127 come out negative.
		numValidPages = bb.get(68)+1;
		activePageIndex=bb.get(69) ;
		LogSettings.log(LogCategory.DDSRecord,null, "numValidPages "+numValidPages+" activePageIndex "+activePageIndex);
		int j=0;
		for (int i=0; i<20; i++) {
			if (bb.get(i + 8) == (byte) 0) break;
			j++;
		}
		byte[] nameByteBuf = new byte[j];
		for (int i = 0; i < j; i++) {
			nameByteBuf[i] = bb.get(i + 8);
		}
		name = new String(nameByteBuf);
		j=0;
		for (int i = 0; i < 12; i++) {
			if (bb.get(i + 28) == (byte)0) break;
			j++;
		}
		byte[] columnByteBuf = new byte[j];
		for (int i = 0; i < j; i++) {
			columnByteBuf[i] = bb.get(i + 28);
		}
		columnName = new String(columnByteBuf);
		// Only the low four bits are kept, giving 0 to 15.
		sigFigsCount = (bb.get(41) & 0x0F);
		// Masking with 0xFF keeps sigFigs in 0 to 255 instead of a negative byte value.
		sigFigs=((int)bb.get(58)&0xFF);
		period = readLittleEndianFloat(bb, 48);
		yMin=readLittleEndianFloat(bb, 59);
		yMax=readLittleEndianFloat(bb, 63);
		int calStart = 70;
		byte[] unitsByteBuf=new byte[7];
		for (int i=0; i<3; i++) {
			float k0 = readLittleEndianFloat(bb, calStart);
			float k1 = readLittleEndianFloat(bb, calStart+4);
			float k2 = readLittleEndianFloat(bb, calStart+8);						
			for (int k=0; k<7; k++) {														
				unitsByteBuf[k] = bb.get(calStart+12+k);				
			}
			Calibration calibration = new Calibration(this, k0,k1,k2,unitsByteBuf);
			calibration.parseUnits(unitsByteBuf);
			calibration.k0=k0;
			calibration.k1=k1;
			calibration.k2=k2;
			calibrations.add(calibration);
			// Each page holds 12 bytes of coefficients and 7 of units, so the second page starts
			// at 89 with its units at 101.
			calStart+=19;
		}
		photogate= isPhotogateType(sigFigs);
		LogSettings.log(LogCategory.DDSRecord, null, this);
	}
	/**
	 * Copies 4 bytes from index and reads them little-endian, regardless of bb's own byte order
	 * and position.
	 */
	private float readLittleEndianFloat(ByteBuffer bb, int index) {
		byte[] nugget = new byte[4];
		for (int i=index; i<index+4; i++) {
			nugget[i-index]=bb.get(i);
		}
		ByteBuffer nuggetBB = ByteBuffer.wrap(nugget);
		ByteBuffer littleEndian = nuggetBB.order(ByteOrder.LITTLE_ENDIAN);
		return littleEndian.getFloat();
	}
	
	private boolean isPhotogateType(int sigFigs) {
		// True for sigFigs 0, 1 or 12.
		if (sigFigs==0 | sigFigs==1 || sigFigs == 12) return true;
		return false;
	}

	/*
	 * Picks a calibration page of this record whose units match the expected units.
	 * When alwaysOverride is set (sensor not in the sensormap), a page is used
	 * even if its units differ.
	 */

	public Calibration findCalibration(String expectedUnits, boolean alwaysOverride) {
		// Example with 3 valid pages and active page 1 in units "N": expecting "N" returns page 1.
		// Expecting "kg" falls to page 0, which is returned only if its units are "kg" or
		// alwaysOverride is set; otherwise the result is null.
		if (activePageIndex<numValidPages) {
			/*
			 * The active page index is valid for this dds record:
			 * check the active page first, then fall back to page 0.
			 */
			if (alwaysOverride) {
				LogSettings.log(LogCategory.DDSRecord, null, "using active page calibration because sensor not in sensormap");
			}
			Calibration activeCalibration = (Calibration)calibrations.get(activePageIndex);
			// When the active page is page 0, a units mismatch skips the fallback and returns page
			// 0 only under alwaysOverride.
			if (TextUtils.equals(expectedUnits, activeCalibration.units) || activePageIndex==0) {
				if (TextUtils.equals(expectedUnits, activeCalibration.units) || alwaysOverride) {
					/*
					 * The expected units match, or the override is forced.
					 */
					LogSettings.log(LogCategory.DDSRecord, null, "overriding sensormap calib with dds record calib at active calibration page "+activePageIndex);
					return activeCalibration;
				}
			}
			else {
				Calibration calib0 = (Calibration) calibrations.get(0);
				if (TextUtils.equals(expectedUnits, calib0.units) || alwaysOverride) {
					/*
					 * The expected units match, or the override is forced.
					 */
					LogSettings.log(LogCategory.DDSRecord, null, "overriding sensormap calib with dds record calib at active calibration page 0");
					return calib0;
				}
			}
		}
		else {
			// With an out-of-range active index, alwaysOverride is ignored and only an exact units
			// match on page 0 is returned.
			if (numValidPages > 0) {
				Calibration calib0 = (Calibration) calibrations.get(0);
				if (TextUtils.equals(expectedUnits, calib0.units)) {
					/*
					 * There is a match for the expected units.
					 */
					LogSettings.log(LogCategory.DDSRecord, null, "overriding sensormap calib with dds record calib at active calibration page 0");
					return calib0;
				}
			}
		}
		return null;
	}

	public String getPageUnits(int i) {
		// Returns null past the last page; a negative i throws.
		if (i<calibrations.size()) {
			return ((Calibration)calibrations.get(i)).units;
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name ").append(name);
		sb.append( " column name ").append(columnName).append(" sigfigs ").append(sigFigsCount);
		sb.append(" period ").append(period).append(" ymin ").append(yMin).append(" yMax ").append(yMax);
		return sb.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(name);
		dest.writeString(columnName);
		// Written in the order the Parcel constructor reads; photogate is left out because the
		// reader derives it.
		dest.writeInt(sigFigs);
		dest.writeInt(sigFigsCount);
		dest.writeFloat(period);
		dest.writeFloat(yMin);
		dest.writeFloat(yMax);
		dest.writeInt(numValidPages);
		dest.writeInt(activePageIndex);
		dest.writeInt(calibrations.size());
		Iterator iter = calibrations.iterator();
		while (iter.hasNext()) {
			Calibration cal = (Calibration)iter.next();
			dest.writeFloat(cal.k0);
			dest.writeFloat(cal.k1);
			dest.writeFloat(cal.k2);
			dest.writeString(cal.units);
		}
	}

	/**
	 * Static field Android uses to rebuild records from a Parcel; the raw Creator type returns
	 * them as Object.
	 */
	public static final Creator CREATOR = new Creator() {
		@Override
		public Object createFromParcel(Parcel source) {
			return new DdsRecord(source);
		}

		@Override
		public Object[] newArray(int size) {
			return new DdsRecord[size];
		}
	};
}
