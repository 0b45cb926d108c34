/*
 * Treats Sensor2 as a value that moves between screens and lists. It covers a full Intent parcel
 * round trip, the natural sort order, matching sensor id sets after parcelling, and building a
 * source from a Bluetooth device. parcelled copies a SensorId through a Parcel so comparisons see
 * new objects, never the originals.
 */
package com.bratelix.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class Sensor2Test {

    /** Every screen hands the chosen source on as the "selectedDataSource" extra. */
    @Test
    public void comesBackFromAnIntentAsTheSameSource() {
        Context context = RuntimeEnvironment.getApplication();
        Sensor2 sent = new Sensor2(context, "labquest.local", 8080, "Run 1");
        sent.setCustomName("Bench");
        sent.setAutoId(200);
        sent.setConnected(true);
        sent.setConnection(new RemoteSensorId("00:11:22:AA:BB:CC", SensorType.GWT, 200));

        // Parcelling the whole Intent matches how an extra travels between activities; reading the
        // extra straight back from the same Intent can return the very object that was put in.
        Intent intent = new Intent().putExtra("selectedDataSource", sent);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Sensor2 is an app class, so the extras need the app's class loader before the custom
        // type is unparcelled.
        delivered.setExtrasClassLoader(Sensor2.class.getClassLoader());
        Sensor2 received = delivered.getParcelableExtra("selectedDataSource");

        assertEquals(sent, received);
        assertTrue(received.isRemoteSource());
        assertEquals("Run 1", received.getFileName());
        assertEquals(8080, received.getPort());
        assertEquals("Bench", received.getCustomName());
        assertEquals(Integer.valueOf(200), received.getSensorId());
        assertTrue(received.isConnected());
        // The serialized connection is the address, the type name and the sensor id joined by
        // semicolons.
        assertEquals("00:11:22:AA:BB:CC;GWT;200", received.getConnection().toSerialString());
        assertEquals(sent.getConnection(), received.getConnection());
    }

    /** The source lists show built-in first, then manual entry, then names A-Z, then "specify". */
    @Test
    public void sortsBuiltInManualNamesThenSpecify() {
        Context context = RuntimeEnvironment.getApplication();
        Sensor2 specify = new Sensor2(context, "Specify", SensorType.SPECIFY, "x");
        Sensor2 beta = new Sensor2(context, "beta", SensorType.CONNECTED_SCIENCE, "x");
        Sensor2 manual = new Sensor2(context, "Manual", SensorType.MANUAL, "x");
        Sensor2 alpha = new Sensor2(context, "Alpha", SensorType.CONNECTED_SCIENCE, "x");
        Sensor2 builtIn = new Sensor2(context, "Built-in", SensorType.BUILT_IN_SENSORS, "x");
        List<Sensor2> list = new ArrayList<Sensor2>(Arrays.asList(specify, beta, manual, alpha, builtIn));

        // Natural order is expected to put BUILT_IN_SENSORS first, then MANUAL, then the
        // CONNECTED_SCIENCE sources by name (Alpha before beta), with SPECIFY last, whatever the
        // input order.
        Collections.sort(list);

        assertEquals(Arrays.asList(builtIn, manual, alpha, beta, specify), list);
    }

    /**
     * A LabQuest reports its sensors again in each broadcast; the same ids must count as the same
     * set, also for auto ids above the small-Integer cache.
     */
    @Test
    public void sameSensorIdsFromANewBroadcastMatch() {
        // Ids are stored under keys 1 and 2, while the report lists them in the opposite order, so
        // the match may not depend on order.
        Sensor2 source = new Sensor2("Run 1", false);
        source.putSensorId(1, new SensorId(200, false));
        source.putSensorId(2, new SensorId(5, true));

        List<SensorId> reported = new ArrayList<SensorId>();
        reported.add(parcelled(new SensorId(5, true)));
        // Each entry is a parcel copy, so only value comparison can match; 200 is outside the -128
        // to 127 range that Integer.valueOf caches.
        reported.add(parcelled(new SensorId(200, false)));
        assertTrue(source.hasSameSensorIds(reported));

        reported.set(1, parcelled(new SensorId(201, false)));
        assertFalse(source.hasSameSensorIds(reported));
    }

    /**
     * A wireless advert becomes a source whose connection id string is parsed back into the same
     * id by the sensor API; an advert type it does not know counts as a plain sensor.
     */
    @Test
    public void anAdvertBecomesASourceWithAParsableConnectionId() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");

        // PH_MODE_LABEL makes the source a pH sensor whose serialized connection ends in -1 for
        // its sensor id; parsing that string must give an equal RemoteSensorId.
        Sensor2 ph = new Sensor2(context, SensorConstants.PH_MODE_LABEL, device);
        assertTrue(ph.isGweaPh());
        assertEquals(device, ph.getDevice());
        String id = ph.getConnection().toSerialString();
        assertEquals("00:11:22:AA:BB:CC;GWEA_PH;-1", id);
        assertEquals(ph.getConnection(), new RemoteSensorId(id));

        assertTrue(new Sensor2(context, "something else", device).isSensorTypeDumb());
    }

    private static SensorId parcelled(SensorId id) {
        Parcel parcel = Parcel.obtain();
        id.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SensorId copy = (SensorId) SensorId.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
