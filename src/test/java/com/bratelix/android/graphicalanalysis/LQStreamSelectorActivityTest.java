/*
 * Robolectric tests of the stream selector. Bluetooth discovery broadcasts are sent to the
 * activity, the listed row is clicked, and the intent it starts for GtmBaseActivity is inspected.
 * The third test goes further: it builds the graph screen from that intent, takes the connected
 * socket out of DataWorldService by reflection and answers the app's requests from a background
 * thread, so DataWorld's meters and columns can be checked. Idling the main looper drives the
 * activity's timers and broadcasts, while the until helper mixes idling with real sleeps because
 * the socket thread runs on wall-clock time.
 */
package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class LQStreamSelectorActivityTest {

    /**
     * Gives a shadow Bluetooth device a display name, since the tests rely on the name to decide
     * which found device gets listed; getRemoteDevice supplies the device for the given address.
     */
    private static BluetoothDevice named(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Polls done up to 200 times. Each round advances the main looper by 250 ms and then sleeps 20
     * ms of real time so the socket thread can reply. It gives up silently after 50 s of looper
     * time and at least 4 s of real time, leaving the caller's assertions to report the failure.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    /**
     * Plays the interface at the far end of the RFCOMM socket in the Ngio stand-in's framing: a
     * temperature probe (auto-id 10) on channel 1 and a voltage probe (11) on channel 2, each
     * calibrated by its own record, reading 21.5 and 1.25, then three points rising by 1.
     */
    private static void playInterface(BluetoothSocket socket) {
        // The thread reads what the app writes (the socket's output sink) and writes replies to
        // what the app reads (its input feeder). Each command begins with one opcode byte, and
        // each case consumes exactly that command's arguments so the stream stays aligned for the
        // next readByte.
        Thread device = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
                DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
                boolean measuring = false;
                while (true) {
                    switch (in.readByte()) {
                        case 1: in.readInt(); out.writeBoolean(true); break;
                        // Opcode 3 replies with a count of 2, then a channel and auto-id pair for
                        // each sensor: channel 1 with 10 and channel 2 with 11.
                        case 3: out.writeInt(2); out.writeInt(1); out.writeInt(10); out.writeInt(2); out.writeInt(11); break;
                        case 4: in.readInt(); break;
                        case 5: for (int n = in.readInt(); n > 0; n--) { in.readInt(); in.readBoolean(); } break;
                        case 6: in.readInt(); in.readUTF(); out.writeBoolean(true); break;
                        case 7: in.readByte(); break;
                        // Opcode 8 starts a measurement. Until it arrives, opcode 9 reports 0
                        // points ready; after it, opcode 9 reports 3.
                        case 8: in.readFloat(); measuring = true; break;
                        case 9: in.readInt(); out.writeInt(measuring ? 3 : 0); break;
                        case 10: { int ch = in.readInt(); in.readBoolean(); in.readInt(); in.readBoolean();
                            out.writeInt(3);
                            // Each point is the channel's base reading plus i, with timestamp i,
                            // so channel 1 sends 21.5, 22.5, 23.5 and channel 2 sends 1.25, 2.25,
                            // 3.25. Resetting measuring afterwards makes the next poll report 0
                            // again.
                            for (int i = 0; i < 3; i++) { out.writeDouble((ch == 1 ? 21.5 : 1.25) + i); out.writeLong(i); }
                            measuring = false; break; }
                        case 12: { byte ch = in.readByte(); in.readBoolean(); in.readBoolean();
                            // Opcode 12 is the live reading: success, then 21.5 for channel 1 and
                            // 1.25 for any other channel, which are the values the meters are
                            // expected to show.
                            out.writeBoolean(true); out.writeFloat(ch == 1 ? 21.5f : 1.25f); break; }
                        case 13: out.writeDouble(0.1); break;
                        case 14: out.writeInt(77); break;
                        // Any opcode not handled above ends the thread, and the app gets no
                        // further replies.
                        default: return;
                    }
                    // Flushing after every command makes the reply reach the app's blocking reads
                    // at once instead of sitting in the stream buffer.
                    out.flush();
                }
            } catch (IOException e) {
                // The app closed the connection.
            }
        });
        // The thread is a daemon, so one still blocked on readByte cannot keep the test JVM alive.
        device.setDaemon(true);
        device.start();
    }

    /**
     * Discovery lists only streaming interfaces; the one tapped opens the graph screen once
     * discovery has stopped.
     */
    @Test
    public void aFoundStreamIsListedAndOpensAfterDiscoveryStops() {
        // The coarse location permission and an enabled adapter are set up before the activity is
        // built and runs its setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        LQStreamSelectorActivity activity = Robolectric.buildActivity(LQStreamSelectorActivity.class).setup().get();

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                named(adapter, "00:11:22:33:44:55", "LabQuest Stream 7")));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                named(adapter, "00:11:22:33:44:66", "Headphones")));
        // Six seconds of looper time let the activity handle both found broadcasts and any pending
        // timers. Only the first device is expected to get a row, so "Headphones" has to be
        // filtered out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.gw_source_list_layout);
        assertEquals(1, list.getChildCount());
        TextView title = (TextView) list.findViewById(R.id.ble_src_title);
        assertEquals("LabQuest Stream 7", title.getText().toString());

        // The graph screen is asserted only after ACTION_DISCOVERY_FINISHED is sent and processed,
        // matching the rule that a tapped stream opens once discovery has stopped.
        title.performClick();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent gtm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GtmBaseActivity.class.getName(), gtm.getComponent().getClassName());
        // The class loader is set so the Sensor2 parcelable extra can be unmarshalled from the
        // intent.
        gtm.setExtrasClassLoader(Sensor2.class.getClassLoader());
        Sensor2 source = gtm.getParcelableExtra("selectedDataSource");
        assertTrue(source.isLabQuestPending());
        assertEquals("00:11:22:33:44:55", source.getDevice().getAddress());
        assertTrue(activity.isFinishing());
    }

    /**
     * With Bluetooth off, a selector paused while the user turns it on (e.g. in Settings) stays
     * open: its 1 s Bluetooth wait does not tick on and finish it.
     */
    @Test
    public void aSelectorPausedWithBluetoothOffStaysOpen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Bluetooth is off, so the selector starts in its Bluetooth wait, and it is paused
        // straight after setup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LQStreamSelectorActivity activity = Robolectric.buildActivity(LQStreamSelectorActivity.class).setup().pause().get();

        // Twelve seconds of looper time would let a 1 s wait fire many times over if pausing did
        // not hold it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertFalse("the paused selector finished", activity.isFinishing());
    }

    /**
     * A tapped stream connects; the sensors it reports become columns and meters with its live
     * readings, and Collect/Stop records its measurements.
     */
    @Test
    public void aTappedStreamShowsItsSensorsAndCollectsThem() throws Exception {
        // Graph screens that earlier tests left resumed would hear this test's sensor broadcasts
        // on the process-wide LocalBroadcastManager; this test starts with a fresh one.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // Setting LocalBroadcastManager's static instance to null makes the next getInstance
        // create a fresh manager with no receivers registered.
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // DataWorld's static state is cleared so the meter count starts from zero in this test.
        DataWorld.clearAll();
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        // Any bindService call for DataWorldService now receives this one service instance, so the
        // test can read its fields afterwards.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        LQStreamSelectorActivity selector = Robolectric.buildActivity(LQStreamSelectorActivity.class).setup().get();
        selector.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                named(adapter, "00:11:22:33:44:12", "LabQuest Stream 12")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        selector.findViewById(R.id.ble_src_title).performClick();
        selector.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The graph screen is built from the intent the selector started, as the system would do
        // when launching it.
        GtmBaseActivity gtm = Robolectric.buildActivity(GtmBaseActivity.class,
                shadowOf(selector).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // activeSource is private, so reflection fetches the data source the service opened; its
        // Bluetooth socket's shadow streams are the ones the simulated interface talks over.
        Field active = DataWorldService.class.getDeclaredField("activeSource");
        active.setAccessible(true);
        playInterface(((DataSource) active.get(service)).getSocket());

        // Waits until both sensors are meters and the second meter has a live value, which means
        // the live-reading replies have been processed.
        until(() -> DataWorld.getMeters().size() == 2
                && DataWorld.getColumn(DataWorld.getMeters().get(1)).getLiveValue() != null);
        assertEquals(2, DataWorld.getMeters().size());
        DataColumn2 temperature = DataWorld.getColumn(DataWorld.getMeters().get(0));
        DataColumn2 voltage = DataWorld.getColumn(DataWorld.getMeters().get(1));
        assertEquals("Temperature", temperature.getColumnName());
        assertEquals(21.5, temperature.getLiveValue(), 1e-9);
        assertEquals("Potential", voltage.getColumnName());
        assertEquals(1.25, voltage.getLiveValue(), 1e-9);
        assertEquals("LabQuest Stream 12", gtm.getActionBar().getSubtitle().toString());

        // Collect leads to the start and polling commands. The wait ends once three voltage points
        // are stored, one per point the interface sends.
        gtm.getActionBar().getCustomView().findViewById(R.id.collect_button_group).performClick();
        until(() -> voltage.getValidSize() >= 3);
        gtm.getActionBar().getCustomView().findViewById(R.id.stop_collection_button_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(gtm.isCollecting());
        for (int i = 0; i < 3; i++) {
            assertEquals(21.5 + i, temperature.getNumericValueAt(i), 1e-9);
            assertEquals(1.25 + i, voltage.getNumericValueAt(i), 1e-9);
        }
    }
}
