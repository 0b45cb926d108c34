/*
 * Sensor description whose attributes come from XML and whose labels come from Android string
 * resources looked up by constructed names. The parser constructor fills attributes through
 * SensorCalibrations, and the read methods add calibration data from later parser positions. Both
 * label methods return null when no matching resource exists.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import org.xmlpull.v1.XmlPullParser;

public class XmlSensorInfo extends BtaSensor {

    public XmlSensorInfo(XmlPullParser xpp) {
        super();
        SensorCalibrations.parseSensorAttributes(this, xpp);
    }
    public XmlSensorInfo(XmlSensorInfo other) {   //copy ctor
        super(other);
    }
    @Override
    public String getLabel(Context ctx) {
        String key = buildSensorName();
        String pkgName = ctx.getPackageName();
        // getIdentifier returns 0 when no string resource has this name, which leaves the result
        // null after a warning.
        int rid = ctx.getResources().getIdentifier(key, "string", pkgName);
        String s = null;
        if (rid != 0) {
            LogSettings.log(LogCategory.NonEnglishStrings, null, "constructed key for string with key " + key);
            s = ctx.getString(rid);
        }
        else {
            Log.w("VST", "could not find sensor string for key " + key);
        }
        return s;
    }


    @Override
    public String getLabelForSensor(Context ctx,SensorInfo sensor) {

        String key = buildColumnId(sensor);

        String pkgName = ctx.getPackageName();
        int rid = ctx.getResources().getIdentifier(key, "string", pkgName);
        String s = null;

        if (rid != 0) {
            s = ctx.getString(rid);
            // A resource that exists but is empty falls back to the sensor label, which can itself
            // be null.
            if (TextUtils.isEmpty(s)) {
                s = getLabel(ctx);
            }
        }
        else {
            Log.w("SENSORMAP", "unable to get column name for sensor " + getName() + " with key "+ key);
        }

        return s;
    }



    public void readFromXml(XmlPullParser xpp) {

        SensorCalibrations.parseCalibrationCoefficients(this, xpp);
    }

    public void readFromXmlWithOptions(XmlPullParser xpp, boolean linear, boolean frommfr) {
        SensorCalibrations.parseCalibrationAttributes(this, xpp, linear, frommfr);
    }

}
