package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.bratelix.android.sensor.RemoteSensorId;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The scalar-input service another app binds: a scan it asks for runs on this app's BLE scanner,
 * and the devices the radio reports come back to the app's callback until the scan times out.
 */
@RunWith(AppTestRunner.class)
public class VSTDiscovererTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";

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
        SensorDiscovererStub discoverer = (SensorDiscovererStub) service.get()
                .onBind(new Intent("com.google.android.apps.forscience.whistlepunk.SCALAR_SENSOR"));
        assertNotNull(discoverer.getConnector());

        RecordingCallback callback = new RecordingCallback();
        discoverer.registerConsumer(callback);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        assertEquals(1, scanner.getScanCallbacks().size());

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        ScanCallback radio = scanner.getScanCallbacks().iterator().next();
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, temperatureAdvert(), -50, SystemClock.elapsedRealtimeNanos()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, callback.found.size());
        RemoteSensorId id = new RemoteSensorId(callback.found.get(0));
        assertEquals(ADDRESS, id.address);
        assertEquals(SensorType.GWT, id.sourceType);

        // The scan runs 8 s, then stops and the app is told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(callback.finished);
        assertTrue(scanner.getScanCallbacks().isEmpty());

        service.destroy();
    }
}
