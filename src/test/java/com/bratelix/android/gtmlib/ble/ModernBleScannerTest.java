/*
 * Feeds hand-built scan results to ModernBleScanner.parseAdvert and checks the intent extras it
 * returns: the device type string, the scaled reading and, for a link with no sensor, the product
 * id in place of a reading. An advert from another manufacturer must give null.
 */
package com.bratelix.android.gtmlib.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;

import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Go Wireless adverts (manufacturer 338): the product id picks the device type and the scale of
 * the reading carried in the advert.
 */
@RunWith(AppTestRunner.class)
public class ModernBleScannerTest {

    /** Manufacturer data: reading (2 bytes, LE), timestamp (8), product id (2, LE). */
    private static ScanResult advert(int reading, int productId) {
        // reading and productId are each written low byte first; the byte cast keeps only the low
        // 8 bits, so -640 (0xFD80) becomes 0x80 followed by 0xFD.
        byte[] record = {
                15, (byte) 0xFF, 0x52, 0x01,
                (byte) reading, (byte) (reading >> 8), 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) productId, (byte) (productId >> 8)};
        // A ScanResult needs a device, a parsed record, an RSSI and a timestamp; only the record
        // differs between the adverts in these tests.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"),
                ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
    }

    @Test
    public void productIdsSelectTheDeviceTypeAndReadingScale() throws Exception {
        ModernBleScanner scanner = new ModernBleScanner(RuntimeEnvironment.getApplication());

        // 313: temperature in 1/128 degC, signed.
        Intent temperature = scanner.parseAdvert(advert(-640, 313));
        assertEquals("GWTEMP", temperature.getStringExtra("go_wireless_device_type"));
        // -640 read back as signed and divided by 128 gives -5.0.
        assertEquals(-5.0f, temperature.getFloatExtra("gwt_advert_temp", 0), 1e-6f);

        // 320: millivolts in 1/16 mV.
        Intent millivolts = scanner.parseAdvert(advert(400, 320));
        assertEquals(SensorConstants.MV_MODE_LABEL, millivolts.getStringExtra("go_wireless_device_type"));
        // 400 divided by 16 gives 25.0.
        assertEquals(25.0f, millivolts.getFloatExtra("gwt_advert_temp", 0), 1e-6f);

        // 321: pH probe voltage, unsigned, in 1/4096.
        Intent ph = scanner.parseAdvert(advert(0xF000, 321));
        assertEquals(SensorConstants.PH_MODE_LABEL, ph.getStringExtra("go_wireless_device_type"));
        // 0xF000 read as unsigned is 61440, and 61440 / 4096 = 15.0; read as signed it would be
        // -4096 and give -1.0.
        assertEquals(15.0f, ph.getFloatExtra("gwt_advert_temp", 0), 1e-6f);

        // 323: a link with nothing plugged in; no reading is passed on.
        Intent link = scanner.parseAdvert(advert(0, 323));
        assertEquals(SensorConstants.GW_LINK_NO_SENSOR_LABEL, link.getStringExtra("go_wireless_device_type"));
        // With no sensor attached, product id 323 itself is carried under GW_LINK_SENSOR_LABEL.
        assertEquals(323, link.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, -1));
        assertFalse(link.hasExtra("gwt_advert_temp"));
    }

    @Test
    public void advertsOfOtherMakersAreIgnored() throws Exception {
        ModernBleScanner scanner = new ModernBleScanner(RuntimeEnvironment.getApplication());
        // A manufacturer-data record carrying a different maker id from the adverts above, so
        // parseAdvert must return null.
        byte[] record = {5, (byte) 0xFF, 0x4C, 0x00, 1, 2};
        assertNull(scanner.parseAdvert(new ScanResult(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB"),
                ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())));
    }
}
