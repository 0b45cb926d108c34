/*
 * Loads a sensor map XML asset once, on a background thread, into two id-keyed maps, one for
 * analog and one for digital sensors, and answers lookups against them through static methods.
 * initialize creates the single instance, which opens the same asset twice and hands both streams
 * to doInBackground. That method parses the first stream into the analog map and the second into
 * the digital map. Every static lookup returns null, false or "unsupported" until initialize has
 * run. Readers don't wait for parsing, so maps may be empty or partly filled while it runs.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * read the sensormap file and fill the sensor maps on a background thread
 */
public class SensorMapLoader extends AsyncTask<InputStream, Void, Void> {

    /**
     * Set once by initialize. The static getters treat non-null as ready, yet it becomes non-null
     * as soon as loading starts, not when parsing ends.
     */
    private static SensorMapLoader instance = null;
    /**
     * Keyed by channel id, in file order. The synchronized wrapper matters because the background
     * thread writes while callers on other threads read.
     */
    private static Map<Integer, BtaSensor> analogSensors = Collections.synchronizedMap(new LinkedHashMap<Integer, BtaSensor>());
    /**
     * Becomes true only at the end of loadInBackground; startLoading does nothing once it is true.
     */
    private boolean loaded = false;
    /**
     * Unlike the analog map this one belongs to the instance, so static code reaches it through
     * instance.digitalSensors.
     */
    private Map<Integer, SensorInfo2> digitalSensors = Collections.synchronizedMap(new LinkedHashMap<Integer, SensorInfo2>());

    /**
     * Private so that only initialize can create the instance.
     */
    private SensorMapLoader() {
        super();
    }

    /**
     * isVoltage only affects the analog path; the digital path ignores it.
     */
    public static SensorColumn getSensorInfo(int autoID, boolean isVoltage, boolean isAnalog) {
        SensorColumn sensor;

        if (isAnalog) {
            sensor = getAnalogSensor(autoID, isVoltage);
        }
        else {
            sensor = getDigitalSensor(autoID);
        }
        return sensor;
    }

    /**
     * Returns null only before initialize. Afterwards it never returns null: a stored id that
     * isRejected accepts yields a new XmlSensorInfo built from the stored entry, and anything else
     * yields a bare BtaSensor carrying just the id.
     */
    public static BtaSensor getAnalogSensor(int autoID, boolean isVoltage) {
        BtaSensor sensor = null;
        if (instance != null) {
            BtaSensor givenSensor = analogSensors.get(autoID);
            if (givenSensor != null && !isRejected(givenSensor, isVoltage, true)) {
                // The cast holds because parseAnalogSensors stores only XmlSensorInfo objects in
                // this map.
                sensor = new XmlSensorInfo((XmlSensorInfo) givenSensor);
                LogSettings.log(LogCategory.BtaSensor, null, "returning " + sensor.name + " for auto id " + autoID);
            }
            else {
                sensor = new BtaSensor(autoID);
                LogSettings.log(LogCategory.BtaSensor, null, "returning dumb sensor for auto id " + autoID);
            }
        }
        return sensor;
    }

    /**
     * A stored entry is returned, as a new KeyedColumnName built from it, only when its
     * calibration source is ChannelType2.MD; any other source gives null, the same result as an
     * unknown id.
     */
    public static SensorInfo2 getDigitalSensor(int autoId) {
        SensorInfo2 sensor = null;
        if (instance != null) {
            sensor = instance.digitalSensors.get(autoId);
            if (sensor != null && sensor.calibration.source.equals(ChannelType2.MD)) {
                sensor = new KeyedColumnName((KeyedColumnName) sensor);
                LogSettings.log(LogCategory.BtaSensor, null, "returning " + sensor.name + " for auto id " + autoId);
            }
            else if (sensor != null) {
                sensor = null;
            }
        }
        return sensor;
    }

    /**
     * isVoltage picks the map: true reads the analog map, false the digital one. The result is
     * null before initialize or when the id is absent.
     */
    public static String getSensorName(Context context, int autoID, boolean isVoltage) {
        String name = null;
        if (instance != null) {
            if (isVoltage) {
                BtaSensor sensor = analogSensors.get(autoID);
                name = (sensor != null) ? sensor.getLabel(context) : null;
            }
            else {
                SensorInfo2 sensor = instance.digitalSensors.get(autoID);
                if (sensor != null) {
                    name = sensor.getLabel(context);
                }
            }
        }
        return name;
    }

    /**
     * Pulls XML events one by one. A Sensor start tag begins a new KeyedColumnName, and BaseUnit,
     * Unit and Calibration tags fill it in. The Sensor end tag stores it only if its channel type
     * is digital. On a parse or read error the trace is printed and the map keeps whatever was
     * stored so far; the stream is closed in every case.
     */
    private void parseDigitalSensors(InputStream sensorMapStream, Map<Integer, SensorInfo2> sensorMap) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(sensorMapStream, null);
            parser.nextTag();
            // Throws if the root element is not SensorMap, which leaves the map empty.
            parser.require(XmlPullParser.START_TAG, null, "SensorMap");
            String tokenName = parser.getName();
            LogSettings.log(LogCategory.SensorMap, null, "START TAG xml token " + tokenName);
            int eventType = parser.getEventType();
            KeyedColumnName sensor = null;
            do {

                String eventName = parser.getName();
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    LogSettings.log(LogCategory.SensorMap, null, "START DOC event name " + eventName + " text of sensor event " + parser.getText());
                }
                else if (eventType == XmlPullParser.END_DOCUMENT) {
                    LogSettings.log(LogCategory.SensorMap, null, "END DOC event name " + eventName + " text of sensor event " + parser.getText());

                }
                else if (eventType == XmlPullParser.START_TAG) {
                    LogSettings.log(LogCategory.SensorMap, null, "START TAG event name " + eventName + " text of sensor event " + parser.getText());
                    parser.getAttributeCount();
                    if (TextUtils.equals(eventName, "Sensor")) {
                        sensor = new KeyedColumnName(parser);
                        // An id of 0 discards the sensor, and the sensor != null checks then skip
                        // its child tags.
                        if (sensor.channelId == 0) {
                            sensor = null;
                        }
                    }
                    else if (sensor != null && TextUtils.equals(eventName, "BaseUnit")) {
                        // The first flag is true for BaseUnit and false for Unit; otherwise the
                        // two calls are the same.
                        sensor.readXmlWithFlags(parser, true, false);
                    }
                    else if (sensor != null && TextUtils.equals(eventName, "Unit")) {
                        sensor.readXmlWithFlags(parser, false, false);
                    }
                    else if (sensor != null && TextUtils.equals(eventName, "Calibration")) {
                        sensor.readXml(parser);
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    LogSettings.log(LogCategory.SensorMap, null, "END TAG event name " + eventName + " text of sensor event " + parser.getText());
                    if (TextUtils.equals(eventName, "Sensor")) {
                        if (sensor != null) {
                            LogSettings.log(LogCategory.Link, null, "adding sensor " + sensor.name + " with auto id " + sensor.channelId + " to map");
                            if (sensor.channelType.equals(ChannelType.digital)) {
                                // A duplicate id replaces the earlier entry, and LinkedHashMap
                                // keeps the first insertion position.
                                sensorMap.put(sensor.channelId, sensor);
                            }
                        }
                        // Reset so that tags after this element can't be attached to a finished
                        // sensor.
                        sensor = null;
                    }
                }
                else if (eventType == XmlPullParser.TEXT) {
                    LogSettings.log(LogCategory.SensorMap, null, "text event name " + eventName + " text of sensor event " + parser.getText());
                }
                // nextToken also reports comments, whitespace and other non-element tokens, which
                // only reach the logging branches.
                eventType = parser.nextToken();
            }
            while (eventType != XmlPullParser.END_DOCUMENT);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                sensorMapStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Once the instance
     * exists this returns true, even if opening the asset failed inside startLoading.
     */
    public static synchronized boolean initialize(Context context) {
        if (instance == null) {
            instance = new SensorMapLoader();
            instance.startLoading(context);
        }
        return instance != null;
    }

    public static boolean isRejected(BtaSensor sensor, boolean isVoltage, boolean isAnalog) {
        // True means rejected: either a null sensor or an id that isUnsupportedAutoId reports as
        // unsupported.
        return (sensor == null || isUnsupportedAutoId(sensor.channelId, isVoltage, isAnalog));
    }

    public static boolean isEnabledSensor(Integer autoId,
                                          boolean isVoltage, boolean isAnalog) {
        // After initialize the analog lookup never returns null, so for analog ids the null test
        // below only filters out the case before initialize.
        SensorColumn sensor = getSensorInfo(autoId, isVoltage, isAnalog);
        // the id must be supported, known and enabled in the sensor map
        boolean okToShow = isUnsupportedAutoId(autoId, isVoltage, isAnalog) == false
                && sensor != null && sensor.calibration.calibrated;
        return okToShow;
    }

    /**
     * Both streams are opened on the caller's thread. If either open throws, the task is never
     * started and both maps stay empty.
     */
    private void startLoading(Context context) {
        if (!loaded) {
            try {
                AssetManager assetManager = context.getAssets();
                InputStream sensorMapStream = assetManager.open("Files/vst-sensormap.xml");
                LogSettings.log(LogCategory.SensorMap, null, "**************************STARTING PARSE OF LQ SENSORMAP");
                InputStream digitalSensorInputStream = assetManager.open("Files/vst-sensormap.xml");
                // Argument order matters: loadInBackground parses the first stream as analog and
                // the second as digital. THREAD_POOL_EXECUTOR lets the task run alongside other
                // AsyncTasks instead of queueing behind them on the serial executor.
                this.executeOnExecutor(THREAD_POOL_EXECUTOR, sensorMapStream, digitalSensorInputStream);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors parseDigitalSensors, but builds XmlSensorInfo objects and stores only entries whose
     * channel type is analog.
     */
    private void parseAnalogSensors(InputStream sensorMapStream, Map<Integer, BtaSensor> sensorMap) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(sensorMapStream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "SensorMap");
            String tokenName = parser.getName();
            LogSettings.log(LogCategory.SensorMap, null, "START TAG xml token " + tokenName);
            int eventType = parser.getEventType();
            XmlSensorInfo sensor = null;
            do {

                String eventName = parser.getName();
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    LogSettings.log(LogCategory.SensorMap, null, "START DOC event name " + eventName + " text of sensor event " + parser.getText());
                }
                else if (eventType == XmlPullParser.END_DOCUMENT) {
                    LogSettings.log(LogCategory.SensorMap, null, "END DOC event name " + eventName + " text of sensor event " + parser.getText());

                }
                else if (eventType == XmlPullParser.START_TAG) {
                    LogSettings.log(LogCategory.SensorMap, null, "START TAG event name " + eventName + " text of sensor event " + parser.getText());
                    parser.getAttributeCount();
                    if (TextUtils.equals(eventName, "Sensor")) {
                        sensor = new XmlSensorInfo(parser);
                        if (sensor.channelId == 0) {
                            sensor = null;
                        }
                    }
                    else if (sensor != null && TextUtils.equals(eventName, "BaseUnit")) {
                        sensor.readFromXmlWithOptions(parser, true, false);
                    }
                    else if (sensor != null && TextUtils.equals(eventName, "Unit")) {
                        sensor.readFromXmlWithOptions(parser, false, false);
                    }
                    else if (sensor != null && TextUtils.equals(eventName, "Calibration")) {
                        sensor.readFromXml(parser);
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    LogSettings.log(LogCategory.SensorMap, null, "END TAG event name " + eventName + " text of sensor event " + parser.getText());
                    if (TextUtils.equals(eventName, "Sensor")) {
                        if (sensor != null) {
                            LogSettings.log(LogCategory.Link, null, "adding sensor " + sensor.name + " with auto id " + sensor.channelId + " to map");
                            // Sensors with any other channel type are parsed but dropped here.
                            if (sensor.channelType.equals(ChannelType.analog)) {
                                sensorMap.put(sensor.channelId, sensor);
                            }
                        }
                        sensor = null;
                    }
                }
                else if (eventType == XmlPullParser.TEXT) {
                    LogSettings.log(LogCategory.SensorMap, null, "text event name " + eventName + " text of sensor event " + parser.getText());
                }
                eventType = parser.nextToken();
            }
            while (eventType != XmlPullParser.END_DOCUMENT);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                sensorMapStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks only presence in the map, with no rejection or calibration test. It is false before
     * initialize.
     */
    public static boolean hasSensor(int autoId, boolean isAnalog) {
        boolean hasSensor = false;
        if (instance != null) {
            if (isAnalog) {
                hasSensor = (analogSensors.get(autoId) != null);
            }
            else {
                hasSensor = (instance.digitalSensors.get(autoId) != null);
            }
        }
        return hasSensor;
    }

    public static boolean isUnsupportedSensor(int autoId, boolean isVoltage, boolean isAnalog) {
        boolean unsupported = true;
        LogSettings.log(LogCategory.Regression, "3.1", "checking unsupported sensor with auto id " + autoId);
        if (isAnalog) {
            // The returned flag means unsupported. For analog ids it is true only when
            // isUnsupportedAutoId reports unsupported and the id lies in 1 to 255.
            unsupported = (isUnsupportedAutoId(autoId, isVoltage, isAnalog) && autoId > 0 && autoId < 256);
        }
        else {
            /* digital sensors */
            unsupported = !(getDigitalSensor(autoId) != null && autoId == 2);
        }
        LogSettings.log(LogCategory.Regression, "3.1", "returning " + unsupported);
        return unsupported;
    }

    /**
     * isVoltage is not used. The check is a fixed list of eleven ids.
     */
    public static boolean isExcludedId(int autoId, boolean isVoltage) {
        return autoId == 118 || autoId == 54 || autoId == 13 || autoId == 39 || autoId == 40
                || autoId == 41 || autoId == 38 || autoId == 113 || autoId == 92
                || autoId == 68 || autoId == 78;
    }

    // returns true for auto ids that are not supported
    public static boolean isUnsupportedAutoId(int autoId, boolean isVoltage, boolean isAnalog) {
        // Starts as true, so ids outside 1 to 255 (0, negatives, 256 and above) stay unsupported.
        // && binds tighter than ||: id 123 or 97 is always unsupported, while 66, 15 and 33 are
        // unsupported only when isVoltage is true. For example, 66 with isVoltage false reaches
        // the range branch: it is not excluded, so the result is !hasSensor(66, isAnalog). A
        // voltage id in range that isn't excluded, such as 5, is supported without any map lookup.
        boolean unsupported = true;
        if (autoId == 123 || autoId == 66 && isVoltage
                || autoId == 15 && isVoltage || autoId == 97
                || autoId == 33 && isVoltage) {
            unsupported = true;
        }
        else if (1 <= autoId && 255 >= autoId) {
            unsupported = isExcludedId(autoId, isVoltage);
            if (!unsupported) {
                if (isVoltage == false) {
                    unsupported = !hasSensor(autoId, isAnalog);
                }
            }
        }
        return unsupported;
    }

    /**
     * Runs on the background thread and parses analog before digital, one after the other. loaded
     * becomes true after both, even if either parse stopped early on an error.
     */
    protected Void loadInBackground(InputStream... data) {
        parseAnalogSensors(data[0], analogSensors);
        parseDigitalSensors(data[1], digitalSensors);
        loaded = true;
        return null;
    }

    /**
     * Adds nothing beyond AsyncTask's default onPostExecute.
     */
    protected void finishLoading(Void result) {
        super.onPostExecute(result);
    }

    @Override
    protected Void doInBackground(InputStream... params) {
        // Delegates so that the loading logic sits in loadInBackground.
        return loadInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground returns.
        finishLoading(result);
    }
}
