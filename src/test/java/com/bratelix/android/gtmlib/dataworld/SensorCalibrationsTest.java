/*
 * Reads a one-sensor map from an inline XML string with a pull parser. A Sensor start tag builds
 * an XmlSensorInfo, and each later Calibration start tag is read into that object. The test then
 * checks the parsed fields and that calibrateReading gives K1 × reading + K0 less the source's
 * cachedValue.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * A sensor-map entry's calibration (K coefficients in attribute order, io-type, zero) turns a
 * reading into a value: linear slope K1 and intercept K0, less the source's zero offset.
 */
@RunWith(AppTestRunner.class)
public class SensorCalibrationsTest {

    @Test
    public void linearCalibrationFromTheSensorMapLessTheZeroOffset() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<SensorMap><Sensor id=\"TST\" auto-id=\"12\" type=\"analog\">"
                + "<Calibration id=\"c1\" type=\"linear\" zero=\"yes\" io-type=\"Analog5V\" K0=\"0.5\" K1=\"2.0\"/>"
                + "</Sensor></SensorMap>"));
        // Stays null until a Sensor tag is seen, so each Calibration tag must come after its
        // Sensor tag.
        XmlSensorInfo sensor = null;
        // Only start tags are acted on; text and end tags fall through to next() until
        // END_DOCUMENT.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG)
                continue;
            if ("Sensor".equals(parser.getName()))
                sensor = new XmlSensorInfo(parser);
            else if ("Calibration".equals(parser.getName()))
                sensor.readFromXml(parser);
        }

        assertEquals("TST", sensor.name);
        // The string attribute auto-id="12" arrives as the int channel id. io-type "Analog5V"
        // arrives as the matching ChannelType2 constant, and zero="yes" as true.
        assertEquals(12, sensor.channelId);
        assertEquals(ChannelType2.Analog5V, sensor.calibration.source);
        assertTrue(sensor.calibration.zero);

        ManualSensor source = new ManualSensor(RuntimeEnvironment.getApplication());
        // On a fresh source the result is 2.0 × 1.0 + 0.5 = 2.5, so no offset is taken off yet.
        assertEquals(2.5, SensorCalibrations.calibrateReading(sensor, source, 1.0), 1e-6);
        // With cachedValue 0.5 the same reading gives 2.5 − 0.5 = 2.0.
        source.cachedValue = 0.5;
        assertEquals(2.0, SensorCalibrations.calibrateReading(sensor, source, 1.0), 1e-6);
        // Ends the listening this ManualSensor started, with false as the argument.
        source.stopListening(false);
    }
}
