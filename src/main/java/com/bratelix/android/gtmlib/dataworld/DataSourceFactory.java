/*
 * Builds the DataSource that matches a sensor's type, tags it with that type, and sets DataWorld's
 * file name to the device's address. Five types are supported; GWEA_MV and GWEA_PH both give a
 * BleDataWorld and differ only in the source type set. The observer is added to the new source
 * before it is returned. A null sensor or any other type returns null and changes nothing in
 * DataWorld.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

/**
 * Creates the DataSource matching a sensor's type.
 */
public class DataSourceFactory {

    public static DataSource create(Context contexti, String sensorTag, Sensor2 sensor, ISensorObserver observer) {

        DataSource dataSource = null;

        if (sensor != null) {
            LogSettings.log(LogCategory.DataWorldService, null, "    with dataSource "
                            + sensor.getLabel() + " type " + sensor.getType() + " offline: " + sensor.isVisible());

            if (SensorType.GWT == sensor.getType()) {
                dataSource = new GwtTemperatureSource(contexti);
                dataSource.setSourceType(SensorType.GWT);
                // Each supported branch names the data file after the Bluetooth address, so the
                // sensor's device must not be null.
                DataWorld.setFileName(sensor.getDevice().getAddress());

            } else if (SensorType.HRM == sensor.getType()) {

                dataSource = new GoWirelessHeartRateSource(contexti);
                dataSource.setSourceType(SensorType.HRM);

                DataWorld.setFileName(sensor.getDevice().getAddress());

            }else if (SensorType.GWEA_MV == sensor.getType()) {

                // Both electrode types share BleDataWorld, and setSourceType tells them apart.
                dataSource = new BleDataWorld(contexti);
                dataSource.setSourceType(SensorType.GWEA_MV);

                DataWorld.setFileName(sensor.getDevice().getAddress());

            }else if (SensorType.GWEA_PH == sensor.getType()) {

                dataSource = new BleDataWorld(contexti);
                dataSource.setSourceType(SensorType.GWEA_PH);

                DataWorld.setFileName(sensor.getDevice().getAddress());

            }else if (SensorType.GW_LINK == sensor.getType()) {

                dataSource = new GwtBleSource(contexti);
                dataSource.setSourceType(SensorType.GW_LINK);

                DataWorld.setFileName(sensor.getDevice().getAddress());

            }
            else {
                LogSettings.log(LogCategory.WhistlePunk, "SJ", "huh? src man type " + (sensor != null ? sensor.getType() : "null"));
                // An unknown type returns before any observer is added.
                return null;
            }
            LogSettings.log(LogCategory.WhistlePunk, "SJ", " creating src man with sensor id " + sensorTag);
            // Runs only after one of the supported branches has created the source.
            dataSource.addObserver(sensor, observer);
        }else{
            return null;
        }
        return dataSource;
    }
}
