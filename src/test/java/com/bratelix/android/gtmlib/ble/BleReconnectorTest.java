/*
 * Runs BleReconnector through one full cycle on a shadow adapter. It turns Bluetooth off, turns it
 * back on when STATE_OFF is reported, and starts discovery on STATE_ON. When discovery finds the
 * lost address, it stops discovery and, after DISCOVERY_FINISHED, asks the callbacks to reconnect
 * that device. RecordingCallbacks logs each callback as a string, so a single list comparison
 * checks the exact order. Every broadcast goes through the host activity and is delivered by
 * idling the main looper.
 */
package com.bratelix.android.gtmlib.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The reconnect cycle: Bluetooth is switched off and on again, then discovery looks for the lost
 * device and hands it back to the screen.
 */
@RunWith(AppTestRunner.class)
public class BleReconnectorTest {
    /**
     * The address the reconnector looks for; NAME is also given to a decoy device with a different
     * address.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private static final String NAME = "LabQuest Stream 0042";

    /**
     * A concrete DialogHostActivity that Robolectric can build, passed to the reconnector as its
     * host.
     */
    public static class Host extends DialogHostActivity {
    }

    /**
     * Records each callback as a short string, adding the address or name where one is passed, so
     * one list equality checks both which callbacks ran and in what order.
     */
    static class RecordingCallbacks implements ConnectionCallbacks {
        final List<String> calls = new ArrayList<>();

        @Override public void onCollectionStop() { calls.add("collectionStop"); }
        @Override public void showStartDialog() { calls.add("startDialog"); }
        @Override public void showPendingDialog() { calls.add("pendingDialog"); }
        @Override public void onFinishUi() { calls.add("finishUi"); }
        @Override public void refreshAfterCollection() { calls.add("refresh"); }
        @Override public void reconnectDevice(BluetoothDevice device) { calls.add("reconnect " + device.getAddress()); }
        @Override public void onBleReconnectFailed(String name, String address) { calls.add("gaveUp " + name); }
    }

    /**
     * Sends an adapter state change and idles the main looper so the receiver handles it before
     * the next assertion.
     */
    private static void adapterState(Host host, int state) {
        host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cyclesTheAdapterAndReconnectsTheDeviceDiscoveryFinds() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Host host = Robolectric.buildActivity(Host.class).create().get();
        DataWorldService service = Robolectric.buildService(DataWorldService.class).create().get();
        RecordingCallbacks callbacks = new RecordingCallbacks();
        BleReconnector reconnector = new BleReconnector(service, NAME, ADDRESS, callbacks, host);

        // toggleBluetooth disables the shadow adapter right away; it is enabled again only once
        // the STATE_OFF broadcast is handled.
        reconnector.toggleBluetooth();
        assertFalse(adapter.isEnabled());
        adapterState(host, BluetoothAdapter.STATE_OFF);
        assertTrue(adapter.isEnabled());
        adapterState(host, BluetoothAdapter.STATE_ON);
        // Discovery is expected to be running only after STATE_ON has been reported.
        assertTrue(adapter.isDiscovering());

        // Another device is passed over; the target is kept and discovery is ended.
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:AA:CC");
        // The decoy shares NAME with the target but not its address, so only the address can tell
        // the two apart.
        shadowOf(other).setName(NAME);
        host.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        BluetoothDevice target = adapter.getRemoteDevice(ADDRESS);
        shadowOf(target).setName(NAME);
        host.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, target));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());
        host.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // The expected order is: start dialog, collection stop, pending dialog, finish UI, then a
        // reconnect with the target's address and a refresh. There is no gaveUp entry, because
        // discovery found the device.
        assertEquals(List.of("startDialog", "collectionStop", "pendingDialog", "finishUi",
                "reconnect " + ADDRESS, "refresh"), callbacks.calls);
        // The reconnector must end with its cycle marked as stopped.
        assertTrue(reconnector.cycleStopped);
    }
}
