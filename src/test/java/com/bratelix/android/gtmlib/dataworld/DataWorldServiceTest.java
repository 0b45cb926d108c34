package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.gtmlib.ble.BleReconnectorTest;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Source selection: a client bound to the data-world service hands it a manual sensor; the service
 * picks the manual source, which sets up the manual data set, and reports it connected (live) but
 * not ready (no sensor data).
 */
@RunWith(AppTestRunner.class)
public class DataWorldServiceTest {

    @Test
    public void boundServiceSetsUpTheManualSource() {
        Context context = RuntimeEnvironment.getApplication();
        DataWorldService service = boundService();
        assertFalse(service.isInitialized());

        assertTrue(service.initialize(new Sensor2(context, SensorType.MANUAL), context));

        assertTrue(service.isInitialized());
        assertEquals(SensorType.MANUAL, DataWorld.getSourceType());
        DataSet set = DataWorld.findDataSet("100");
        assertNotNull(set);
        assertEquals(2, set.copyColumnIds().size());
        assertTrue(service.isConnected());
        assertFalse(service.isOnline());
        assertFalse(service.isCollecting());
    }

    @Test
    public void reinitializeRebuildsTheHeartRateSourceOnTheSameLink() {
        Context context = RuntimeEnvironment.getApplication();
        DataWorldService service = boundService();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        Sensor2 hrm = new Sensor2(context, "006b", device);
        assertTrue(service.initialize(hrm, context));
        BleReconnectorTest.Host host = Robolectric.buildActivity(BleReconnectorTest.Host.class).create().get();

        // A collection-mode change rebuilds the source for the connected heart-rate monitor.
        assertTrue(service.reinitialize(hrm, null, host));

        assertTrue(service.isConnected());
        assertTrue(service.isOnline());
    }

    /** A fresh data world and a created service, reached through its binder as activities do. */
    private static DataWorldService boundService() {
        DataWorld.clearAll();
        DataWorldService created = Robolectric.buildService(DataWorldService.class).create().get();
        return ((LocalBinder) created.onBind(new Intent())).getService();
    }
}
