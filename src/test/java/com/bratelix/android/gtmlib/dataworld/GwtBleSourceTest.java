package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bratelix.android.gtmlib.ble.GwGattClient;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The GW link source (GwtBleSource with its GattCallback and OadUpgrader2) against Robolectric's
 * Bluetooth shadows: measurement notifications become column values, and a firmware upgrade
 * answers the device's block requests from the image.
 */
@RunWith(AppTestRunner.class)
public class GwtBleSourceTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final UUID MEASUREMENT = UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc");
    private static final UUID OAD_SERVICE = UUID.fromString("F000FFC0-0451-4000-B000-000000000000");
    private static final UUID IMAGE_NOTIFY = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
    private static final UUID BLOCK_REQUEST = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context context;
    private GwtBleSource source;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DataWorld.clearAll();
        SensorMapLoader.initialize(context);
        Sensor2 sensor = new Sensor2(context, SensorType.GW_LINK, 1);
        source = new GwtBleSource(context);
        // Rebinds to a link that is already connected: builds the time and voltage columns.
        source.onSensorBound(sensor);
    }

    /** A 10-byte packet: raw int16 LE, then the device time in ms as uint64 LE. */
    private static BluetoothGattCharacteristic packet(int raw, long millis) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        byte[] b = new byte[10];
        b[0] = (byte) raw;
        b[1] = (byte) (raw >> 8);
        for (int i = 0; i < 8; i++) {
            b[2 + i] = (byte) (millis >> (8 * i));
        }
        c.setValue(b);
        return c;
    }

    @Test
    public void notificationsWhileCollectingAddTimeAndMillivoltRows() {
        source.onSinkAttached(new GwGattClient(context, new GattCallback(source)));
        source.startCollection();
        GattCallback callback = new GattCallback(source);

        // 1600 counts are 1600 * 2.5036 / 16 = 250.36 mV; an uncalibrated sensor reports mV.
        callback.onCharacteristicChanged(packet(1600, 5000L));
        callback.onCharacteristicChanged(packet(3200, 7500L));
        // Not 10 bytes: dropped.
        BluetoothGattCharacteristic shortPacket = packet(1600, 9000L);
        shortPacket.setValue(new byte[]{1, 2, 3});
        callback.onCharacteristicChanged(shortPacket);

        DataColumn2 time = DataWorld.getColumn(DataSource.baseGroupId);
        DataColumn2 volts = DataWorld.getColumn(GwtBleSource.dataSetId);
        assertEquals(2, volts.getValidSize());
        assertEquals(0.0, time.getNumericValueAt(0), 1e-9);
        assertEquals(2.5, time.getNumericValueAt(1), 1e-9);
        assertEquals(250.36, volts.getNumericValueAt(0), 1e-6);
        assertEquals(500.72, volts.getNumericValueAt(1), 1e-6);
        assertEquals(500.72, volts.getLiveValue(), 1e-6);
    }

    private BluetoothGatt gatt;
    private ShadowBluetoothGatt radio;
    private GwGattClient client;

    private static BluetoothGattService service(UUID serviceId, UUID... characteristics) {
        BluetoothGattService service = new BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        return service;
    }

    /** Connects the source's GATT client to a device offering the given services. */
    private void connect(BluetoothGattService... services) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        client = new GwGattClient(context, new GattCallback(source));
        source.onSinkAttached(client);
        client.connect(ADDRESS);
        gatt = latestGatt(device);
        radio = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            radio.addDiscoverableService(service);
        }
        radio.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void upgradeSendsHeaderThenTheRequestedBlocks() throws Exception {
        connect(service(OAD_SERVICE, IMAGE_NOTIFY, BLOCK_REQUEST));

        // Patch 13 is odd, so side A (gwlink120a); 13 <= 19 needs an upgrade. Without the fast-OAD
        // characteristic the transfer starts at once: both OAD notifications are enabled, and once
        // both descriptor writes are confirmed the header goes to the image-notify characteristic.
        source.onNamedValue("1.0.13", "1.0.21");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeState.STATE_UPGRADING, source.upgradeManager.state);

        byte[] image = readImage();
        byte[] header = new byte[12];
        System.arraycopy(image, 4, header, 0, 8);
        header[8] = 12;
        header[10] = 0x0F;
        assertArrayEquals(header, radio.getLatestWrittenBytes());
        // Bytes 6..7 big-endian, times 64 blocks of 16 bytes.
        int total = (((image[6] & 0xff) << 8) | (image[7] & 0xff)) * 64;
        assertEquals(total, source.upgradeManager.getTotalBlocks());

        // The device asks for block 3 (LE) and gets 03 00 with the image's bytes 48..63.
        BluetoothGattCharacteristic block = client.getService(OAD_SERVICE.toString()).getCharacteristic(BLOCK_REQUEST);
        block.setValue(new byte[]{3, 0});
        radio.getGattCallback().onCharacteristicChanged(gatt, block);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] expected = new byte[18];
        expected[0] = 3;
        System.arraycopy(image, 48, expected, 2, 16);
        assertArrayEquals(expected, radio.getLatestWrittenBytes());
        assertEquals(3 * 100 / total, source.upgradeManager.getProgress());

        // A repeated request for a block already sent is not answered.
        block.setValue(new byte[]{2, 0});
        radio.getGattCallback().onCharacteristicChanged(gatt, block);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(expected, radio.getLatestWrittenBytes());
    }

    @Test
    public void cancellingBeforeAnUpgradeStartsLeavesTheSourceIdle() {
        connect(service(OAD_SERVICE, IMAGE_NOTIFY, BLOCK_REQUEST));

        // The user cancels (DataWorldService.cancelUpgrade) before any upgrade has started.
        source.onShutdown();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeState.STATE_NOT_UPGRADING, source.upgradeManager.state);
    }

    @Test
    public void batteryLevelIsReadAndBroadcast() {
        BluetoothGattService battery = service(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BATTERY_LEVEL);
        battery.getCharacteristic(BATTERY_LEVEL).setValue(new byte[]{87});
        connect(battery);
        List<Integer> levels = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                levels.add(intent.getIntExtra("message", -1));
            }
        }, new IntentFilter("batteryLevel"));

        // The 10 s ticker calls onEnable.
        source.onEnable();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(87), levels);
    }

    @Test
    public void ledAndNameWritesGoToTheControlService() {
        UUID ledOn = UUID.fromString("1a97c301-da04-11e2-b53a-00264aa53efc");
        UUID deviceName = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
        connect(service(UUID.fromString("1a97c2f3-da04-11e2-b53a-00264aa53efc"), ledOn, deviceName));

        // Identify: period 500 ms (LE), 50 ms on, 9 flashes.
        source.onResumeSource();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{(byte) 0xF4, 0x01, 50, 9}, radio.getLatestWrittenBytes());

        // A name of up to 19 bytes is written with a terminating NUL.
        source.onHostName("Lab 3");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{'L', 'a', 'b', ' ', '3', 0}, radio.getLatestWrittenBytes());

        // A longer one is not sent.
        source.onHostName("A name of twenty chr");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{'L', 'a', 'b', ' ', '3', 0}, radio.getLatestWrittenBytes());
    }

    private byte[] readImage() throws Exception {
        try (InputStream in = context.getResources().openRawResource(com.bratelix.android.gtmlib.R.raw.gwlink120a)) {
            return in.readAllBytes();
        }
    }

    /** The GATT handle of the newest connectGatt call on the device. */
    private static BluetoothGatt latestGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }
}
