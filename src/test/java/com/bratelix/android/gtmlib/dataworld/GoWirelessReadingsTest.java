/*
 * Builds GATT characteristics by hand and passes them straight to each device source's callback
 * object, with no connection, then checks the live value of the column that results. Each test
 * calls resetBoundsIf with true first, so the column exists before any notification arrives. setUp
 * clears the static DataWorld so that columns from other tests do not interfere.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * How the temperature (GWT), pH (GWEA) and heart-rate (HRM) devices' notifications become live
 * readings, each through its own GATT callback and with its own scale.
 */
@RunWith(AppTestRunner.class)
public class GoWirelessReadingsTest {
    /**
     * Used as the notify characteristic by both the temperature test and the pH test.
     */
    private static final UUID READING = UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc");
    /**
     * In the pH test this is delivered through onCharacteristicRead, not as a notification.
     */
    private static final UUID CALIBRATION = UUID.fromString("1a97c30b-da04-11e2-b53a-00264aa53efc");

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DataWorld.clearAll();
    }

    /**
     * The cast keeps the low 8 bits, so arguments from 0x80 to 0xFF become negative Java bytes.
     * Writing them as ints keeps the test data readable.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int... value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        c.setValue(bytes);
        return c;
    }

    @Test
    public void temperatureIsInt16LittleEndianIn128thsOfADegree() {
        GwtTemperatureSource source = new GwtTemperatureSource(context);
        source.resetBoundsIf(new Sensor2(context, SensorType.GWT, 0), true);

        // 0x0C80 = 3200 / 128 = 25.0 degC, shown in the column's default unit (degC).
        new GattCallback2(source).onCharacteristicChanged(
                characteristic(READING, 0x80, 0x0C, 0, 0, 0, 0, 0, 0, 0, 0));

        assertEquals(25.0, DataWorld.getColumn(GwtTemperatureSource.temperatureSetId).getLiveValue(), 1e-9);
    }

    @Test
    public void phUsesTheCalibrationReadFromTheProbe() {
        BleDataWorld source = new BleDataWorld(context);
        // The type is set before resetBoundsIf, so the bounds reset runs with pH as the source
        // type.
        source.setSourceType(SensorType.GWEA_PH);
        source.resetBoundsIf(new Sensor2(context, SensorType.GWEA_PH, 0), true);
        GattCallbackHandler2 callback = new GattCallbackHandler2(source);

        // Calibration record: intercept 7.0 * 4096 = 0x7000, slope -71 / 4200, then a time.
        callback.onCharacteristicRead(characteristic(CALIBRATION,
                0x00, 0x70, 0xB9, 0xFF, 1, 0, 0, 0, 0, 0, 0, 0), BluetoothGatt.GATT_SUCCESS);
        // Raw 1600 / 16 = 100; pH = 7.0 + 100 * (-71 / 4200).
        callback.onCharacteristicChanged(characteristic(READING, 0x40, 0x06, 0, 0, 0, 0, 0, 0, 0, 0));

        // This works out to 7.0 - 1.6904... ≈ 5.3095.
        double expected = 7.0 + 100 * (-71.0 / 4200.0);
        assertEquals(expected, DataWorld.getColumn(BleDataWorld.PH_COLUMN_ID).getLiveValue(), 1e-9);
    }

    @Test
    public void heartRateNeedsSkinContactAndIsAveragedOverRecentBeats() {
        GoWirelessHeartRateSource source = new GoWirelessHeartRateSource(context);
        source.resetBoundsIf(new Sensor2(context, SensorType.HRM, 0), true);
        GattCallback3 callback = new GattCallback3(source);
        UUID measurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
        // The same column object is checked after each notification.
        DataColumn2 column = DataWorld.getColumn(GoWirelessHeartRateSource.heartRateDataSetId);

        // Flags 0x02: contact, uint8 value of 64 beats per minute.
        callback.onCharacteristicChanged(characteristic(measurement, 0x02, 64));
        assertEquals(64.0, column.getLiveValue(), 1e-9);
        // Without the contact bit the beat is dropped.
        callback.onCharacteristicChanged(characteristic(measurement, 0x00, 128));
        // The live value is unchanged, because the reading without contact is not recorded.
        assertEquals(64.0, column.getLiveValue(), 1e-9);
        // Flags 0x03: contact, uint16 LE value of 128, averaged with 64.
        callback.onCharacteristicChanged(characteristic(measurement, 0x03, 128, 0));
        // (64 + 128) / 2 = 96. Had the dropped 128 been counted, the average would be (64 + 128 +
        // 128) / 3 ≈ 106.7.
        assertEquals(96.0, column.getLiveValue(), 1e-9);
    }
}
