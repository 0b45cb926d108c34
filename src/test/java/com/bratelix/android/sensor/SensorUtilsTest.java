/*
 * Covers naming new experiments so they avoid files already in the data-model directory, and
 * parsing scanned Bluetooth adverts into a map of device kind and reading. goWirelessAdvert builds
 * a 20-byte advert holding a reading in bytes 7 and 8 and a product id in bytes 17 and 18, with
 * byte 5 also set.
 */
package com.bratelix.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class SensorUtilsTest {

    /** New experiments get a name no saved experiment has: "Run", "Run 2" taken gives "Run 3". */
    @Test
    public void newExperimentNamesSkipSavedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = SensorUtils.getDataModelDir(context);
        assertTrue(new File(dir).isDirectory());
        assertTrue(new File(dir, "Run").createNewFile());
        assertTrue(new File(dir, "Run 2").createNewFile());

        // The asked-for number is not kept: "Run 1" is absent on disk, yet the answer is "Run 3",
        // the first number past "Run" and "Run 2".
        assertEquals("Run 3", SensorUtils.uniqueFileName(context, "Run 1"));
        assertEquals("Other", SensorUtils.uniqueFileName(context, "Other"));
        assertEquals("Run (2)", SensorUtils.makeUnique(Arrays.asList("Run"), "Run", true));
    }

    private static byte[] goWirelessAdvert(int readingLo, int readingHi, int productId) {
        byte[] advert = new byte[20];
        advert[5] = 82;
        advert[7] = (byte) readingHi;
        advert[8] = (byte) readingLo;
        advert[17] = (byte) (productId & 0xFF);
        // The id is stored low byte first: 321 gives 0x41 at index 17 and 0x01 at index 18, and
        // the casts keep only 8 bits of each.
        advert[18] = (byte) (productId >> 8);
        return advert;
    }

    /**
     * Scanned adverts name the kind of wireless sensor and carry its reading; a heart-rate
     * service UUID marks a heart-rate monitor, which has no reading.
     */
    @Test
    public void advertsGiveTheSensorKindAndReading() throws Exception {
        Map ph = SensorUtils.parseAdvertisement(goWirelessAdvert(0x70, 0x00, 321));
        assertEquals(SensorConstants.PH_MODE_LABEL, ph.get("go_wireless_device_type"));
        assertEquals(7.0f, (Float) ph.get("gwt_advert_temp"), 0.0001f);

        Map temp = SensorUtils.parseAdvertisement(goWirelessAdvert(0x02, 0x80, 313));
        assertEquals("GWTEMP", temp.get("go_wireless_device_type"));
        assertEquals(5.0f, (Float) temp.get("gwt_advert_temp"), 0.0001f);

        Map link = SensorUtils.parseAdvertisement(goWirelessAdvert(0, 0, 42));
        assertEquals(SensorConstants.GW_LINK_NO_SENSOR_LABEL, link.get("go_wireless_device_type"));
        assertEquals(42, link.get(SensorConstants.GW_LINK_SENSOR_LABEL));

        // This advert is only eight bytes long, so the parser must cope with adverts much shorter
        // than the 20-byte layout above.
        byte[] hrm = {3, 0x03, 0x0D, 0x18, 0, 0, 0, 0};
        assertEquals("006b", SensorUtils.parseAdvertisement(hrm).get("go_wireless_device_type"));
    }
}
