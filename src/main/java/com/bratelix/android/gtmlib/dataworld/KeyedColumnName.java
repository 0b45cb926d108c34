/*
 * Sensor description whose display labels are Android string resources, looked up by keys built
 * from the sensor. Its fields and calibration data are filled from XML through SensorCalibrations
 * helpers.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import org.xmlpull.v1.XmlPullParser;

public class KeyedColumnName extends SensorInfo2
{
    public KeyedColumnName(KeyedColumnName source)
    {
        super(source);
    }

    public KeyedColumnName(XmlPullParser xmlPullParser)
    {
        SensorCalibrations.parseSensorAttributes(this, xmlPullParser);
    }

    @Override
    public String getLabel(Context ctx)
    {
        String key = buildSensorName();
        String pkg = ctx.getPackageName();

        // getIdentifier returns 0 when no string resource has this key; the label then stays null.
        int id = ctx.getResources().getIdentifier(key, "string", pkg);
        LogSettings.log(LogCategory.Ichabod, null, "constructed key for string with key " + key);
        String str = null;
        if (id != 0) {
            str = ctx.getString(id);
        }
        return str;
    }

    /**
     * Looks up a string resource under the column id built for the given sensor. A missing
     * resource logs a warning and returns null. A resource that exists but is empty falls back to
     * getLabel, which can itself return null.
     */
    @Override
    public String getLabelForSensor(Context ctx, SensorInfo si)
    {
        String key = buildColumnId(si);
        String pkg = ctx.getPackageName();

        Resources res = ctx.getResources();
        int id = res.getIdentifier(key, "string", pkg);
        String label = null;
        if(id !=0)
        {
            label = ctx.getString(id);
            // fall back to the plain key's label when the sensor-specific one is empty
            if(TextUtils.isEmpty(label))
                label = this.getLabel(ctx);
        }else {
            Log.w("SENSORMAP", "unable to get column name for sensor " + getName() + " with key " + key);
        }
        return(label);
    }

    /**
     * Reads calibration coefficients from the parser's current position, unlike the XmlPullParser
     * constructor, which reads the sensor attributes.
     */
    public void readXml(XmlPullParser xpp)
    {
        SensorCalibrations.parseCalibrationCoefficients(this, xpp);
    }

    /**
     * The two flags are passed unchanged to SensorCalibrations.parseCalibrationAttributes, which
     * decides whether a transform attribute is required and whether a later one may replace it.
     */
    public void readXmlWithFlags(XmlPullParser xpp, boolean requireXForm, boolean allowXformToBeOverridden)
    {
        SensorCalibrations.parseCalibrationAttributes(this, xpp, requireXForm, allowXformToBeOverridden);
    }
}
