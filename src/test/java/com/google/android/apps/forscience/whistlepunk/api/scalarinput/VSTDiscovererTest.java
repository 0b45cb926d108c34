/*
 * Creates VSTDiscoverer through Robolectric, calls its onBind directly and then plays both the
 * binding app and the Bluetooth radio through Robolectric shadows. The first test registers a scan
 * consumer, hands one scan result to the LE scanner's callback and advances virtual time past the
 * scan's end. The second connects by a serialized RemoteSensorId, plays the GATT connection and
 * one reading notification, then disconnects. DeviceScanner's shared instance is cleared before
 * each test, and each test destroys the service at its end.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.RemoteSensorId;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The scalar-input service another app binds: a scan it asks for runs on this app's BLE scanner,
 * and the devices the radio reports come back to the app's callback until the scan times out.
 */
@RunWith(AppTestRunner.class)
public class VSTDiscovererTest {
    /**
     * One address serves both as the scanned device and as the address inside the serialized
     * sensor id.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    @Before
    public void forgetScannerOfEarlierTests() {
        // The scanner is a process-wide singleton; each test starts as a fresh process would.
        DeviceScanner.instance = null;
    }

    /**
     * asBinder returns null; this object is handed to registerConsumer directly, not through a
     * Binder.
     */
    static class RecordingCallback implements ScanCallback2 {
        final List<String> found = new ArrayList<>();
        boolean finished;

        @Override
        public void onDeviceFound(String deviceId, String deviceName, PendingIntent pendingIntent) {
            found.add(deviceId);
        }

        @Override
        public void onScanFinished() {
            finished = true;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** A Go Wireless Temp advert: manufacturer 338, reading, timestamp, product id 313 (LE). */
    private static ScanRecord temperatureAdvert() {
        return ScanRecord.parseFromBytes(new byte[]{
                15, (byte) 0xFF, 0x52, 0x01,
                0x00, 0x0C, 0, 0, 0, 0, 0, 0, 0, 0, 0x39, 0x01});
    }

    @Test
    public void aBoundAppHearsOfDevicesTheScanFinds() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<VSTDiscoverer> service = Robolectric.buildService(VSTDiscoverer.class).create();
        // The cast to SensorDiscovererStub lets the test call the discoverer in process, without a
        // Binder proxy.
        SensorDiscovererStub discoverer = (SensorDiscovererStub) service.get()
                .onBind(new Intent("com.google.android.apps.forscience.whistlepunk.SCALAR_SENSOR"));
        assertNotNull(discoverer.getConnector());

        RecordingCallback callback = new RecordingCallback();
        discoverer.registerConsumer(callback);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // The single registered ScanCallback stands in for the radio; calling onScanResult on it
        // delivers the advert as if it had been heard.
        ScanCallback radio = scanner.getScanCallbacks().iterator().next();
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, temperatureAdvert(), -50, SystemClock.elapsedRealtimeNanos()));
        // Idling runs anything the result handling queued on the main thread before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, callback.found.size());
        // The reported device id parses as a RemoteSensorId carrying the scanned address and GWT
        // as its type.
        RemoteSensorId id = new RemoteSensorId(callback.found.get(0));
        assertEquals(ADDRESS, id.address);
        assertEquals(SensorType.GWT, id.sourceType);

        // The scan runs 8 s, then stops and the app is told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Both checks matter: the flag shows the app was told, and the empty callback set shows
        // the radio scan itself was stopped.
        assertTrue(callback.finished);
        assertTrue(scanner.getScanCallbacks().isEmpty());

        service.destroy();
    }

    /**
     * Serves as both the observer and the status listener for connect, and keeps each event in
     * arrival order so whole sequences can be compared as lists.
     */
    static class RecordingClient extends ISensorObserver.Stub implements SensorStatusListener {
        final List<String> status = new ArrayList<>();
        final List<Double> values = new ArrayList<>();

        @Override
        public void onNewData(long timestamp, double value) {
            values.add(value);
        }

        @Override
        public void onConnecting() {
            status.add("connecting");
        }

        @Override
        public void onConnected() {
            status.add("connected");
        }

        @Override
        public void onDisconnected() {
            status.add("disconnected");
        }

        @Override
        public void onError(String message) {
            // Errors land in the same list with their message, so any error breaks the exact-list
            // checks below.
            status.add("error " + message);
        }
    }

    /**
     * Fills the four hex digits after the fixed "1a97" prefix to form a full 128-bit UUID; every
     * service and characteristic id in this test goes through it.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("1a97" + shortId + "-da04-11e2-b53a-00264aa53efc");
    }

    /**
     * The GW link's measurement service: readings (c2f8), the attached sensor's id (c30d), the
     * mode (c2f9) and the sampling period (c2fa).
     */
    private static BluetoothGattService measurementService(int sensorId) {
        BluetoothGattService service = new BluetoothGattService(uuid("c2f2"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"c2f8", "c30d", "c2f9", "c2fa"}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets the standard 0x2902 client configuration descriptor, the
            // one written to turn notifications on.
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        // Only the low 8 bits of sensorId are stored, in the first of two bytes, so ids up to 255
        // come through intact; 1 gives {1, 0}.
        service.getCharacteristic(uuid("c30d")).setValue(new byte[]{(byte) sensorId, 0});
        return service;
    }

    @Test
    public void aConnectedAppGetsStatusAndReadings() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SensorMapLoader.initialize(RuntimeEnvironment.getApplication());
        ServiceController<VSTDiscoverer> service = Robolectric.buildService(VSTDiscoverer.class).create();
        SensorDiscovererStub discoverer = (SensorDiscovererStub) service.get()
                .onBind(new Intent("com.google.android.apps.forscience.whistlepunk.SCALAR_SENSOR"));

        // A GW link with sensor 1 attached, known from its id alone (no scan in this process).
        String id = new RemoteSensorId(ADDRESS, SensorType.GW_LINK, 1).toSerialString();
        RecordingClient client = new RecordingClient();
        // The client is passed as both observer and status listener; "connecting" must be reported
        // at once, before any radio event.
        discoverer.getConnector().connect(id, client, client, null);
        assertEquals("connecting", client.status.get(0));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // connect must already have called connectGatt on the device, or there is no handle to
        // take.
        BluetoothGatt gatt = latestGatt(device);
        ShadowBluetoothGatt radio = shadowOf(gatt);
        BluetoothGattService measurements = measurementService(1);
        radio.addDiscoverableService(measurements);
        radio.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();

        // 1600 counts = 250.36 mV; the first reading also confirms the sensor id and reports the
        // connection as up.
        BluetoothGattCharacteristic reading = gatt.getService(uuid("c2f2")).getCharacteristic(uuid("c2f8"));
        // Read low byte first, 0x40 and 0x06 make 0x0640, the 1600 counts above; the other eight
        // bytes are zero.
        reading.setValue(new byte[]{0x40, 0x06, 0, 0, 0, 0, 0, 0, 0, 0});
        radio.getGattCallback().onCharacteristicChanged(gatt, reading);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, client.values.size());
        assertEquals(250.36, client.values.get(0), 1e-6);
        // Comparing the whole list also shows that no error or extra status came between
        // connecting and the reading.
        assertEquals(List.of("connecting", "connected"), client.status);

        // The app lets go: the link is dropped and the app hears the disconnect, with no error.
        discoverer.getConnector().disconnect(id);
        // After disconnect is asked for, the radio's disconnected report is played through the
        // callback; the status is checked once both have happened.
        radio.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connecting", "connected", "disconnected"), client.status);
        service.destroy();
    }

    /** The GATT handle of the newest connectGatt call on the device. */
    private static BluetoothGatt latestGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // An empty list gives index -1 and throws IndexOutOfBoundsException, so this must follow a
        // connect.
        return gatts.get(gatts.size() - 1);
    }
}
