/*
 * Holds a sensor's calibration state: default coefficients keyed by index and, once
 * applyCalibration finds a calibration in a DdsRecord for the owner's sensor id, its k0, k1 and k2
 * under keys 0, 1 and 2. getValue reads the calibrated map while a calibration is set and the
 * defaults otherwise. clearCalibration removes the calibration and its values but keeps the
 * defaults.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class SensorCalibration {
	public ChannelType2 source;
	public boolean calibrated;
	public HashMap<Integer, Float> defaultValues;
	HashMap<Integer, Float> calibratedValues;
	public Calibration calibration;
	final SensorColumn owner;

	public SensorCalibration(SensorColumn sensorColumn) {
		owner = sensorColumn;
		calibrated = true;
		defaultValues = new LinkedHashMap();
		calibratedValues = new LinkedHashMap();
		source = ChannelType2.Unknown;
	}

	public Float getValue(int i) {
		return this.calibration != null?(Float)this.calibratedValues.get(Integer.valueOf(i)):(Float)this.defaultValues.get(Integer.valueOf(i));
	}
	public CurveType curveType;
	public String label;
	/** The sensor map's zero="yes": the reading can be zeroed. */
	public boolean zero;


	public void clearCalibration() {
		this.calibration = null;
		this.calibratedValues.clear();
	}

	/**
	 * If findCalibration returns null, the old calibrated entries stay in the map, but getValue
	 * ignores them because calibration is now null.
	 */
	public void applyCalibration(DdsRecord ddsRecord, boolean inv) {
		this.calibration = ddsRecord.findCalibration(this.owner.sensorInfo.id, inv);
		if(this.calibration != null) {
			this.calibratedValues.put(Integer.valueOf(0), this.calibration.k0);
			this.calibratedValues.put(Integer.valueOf(1), this.calibration.k1);
			this.calibratedValues.put(Integer.valueOf(2), this.calibration.k2);
		}
	}
}
