package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The sensor map shipped in assets, read by SensorMapLoader as the home screen starts it: the
 * motion detector is the one supported digital sensor, and an analog sensor comes back with its
 * units, range and linear calibration.
 */
@RunWith(AppTestRunner.class)
public class SensorMapAssetTest {

    @Test
    public void shippedMapGivesSensorsAndCalibrations() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(SensorMapLoader.initialize(context));
        // the map is parsed on a background thread
        for (int i = 0; i < 200 && !(SensorMapLoader.hasSensor(2, false) && SensorMapLoader.hasSensor(33, true)); i++) {
            Thread.sleep(25);
        }

        SensorInfo2 motion = SensorMapLoader.getDigitalSensor(2);
        assertNotNull(motion);
        assertEquals("m", motion.sensorInfo.description);
        assertFalse(SensorMapLoader.isUnsupportedSensor(2, false, false));

        BtaSensor probe = SensorMapLoader.getAnalogSensor(11, true);
        assertEquals("VP", probe.getName());
        assertTrue(SensorCalibrations.isVoltageProbe(probe));
        assertEquals("V", probe.sensorInfo.description);
        assertEquals(-10.0, probe.sensorInfo.minValue, 0.0);
        assertEquals(4.0, SensorCalibrations.getSlope(probe), 0.0);
        assertEquals(-10.0, SensorCalibrations.getIntercept(probe), 0.0);

        assertTrue(SensorMapLoader.isEnabledSensor(14, false, true));
    }
}
