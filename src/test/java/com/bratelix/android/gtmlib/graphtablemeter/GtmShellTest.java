/*
 * Drives the graph/table/meter screen the way a user or the data side would. Each test starts with
 * open(), which creates a real DataWorldService, registers it so the activity's bindService
 * receives a LocalBinder for it, launches GtmBaseActivity on a manual-entry sensor, and drains the
 * main looper. setUp clears DataWorld first, because its state is reached through static calls and
 * would otherwise carry over between tests. Broadcasts go through send(), which idles the looper
 * so receivers have run before the assertions. Work that finishes on another thread is awaited by
 * polling a flag with short sleeps and looper idles, up to 100 rounds.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratelix.android.graphicalanalysis.ExperimentBaseActivity;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.gtmlib.dataworld.ProbeMode;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The graph/table/meter screen on a manual-entry source, bound to a real DataWorldService: the
 * data side's broadcasts reach their receivers and change the screen, the views dialog switches
 * the view and Back returns, a collection mode change reaches DataWorld and the data sources,
 * changed data is written to the data file on leaving, Back quits to the experiment list, the
 * options panel offers both collection modes, and Bluetooth turned on elsewhere closes the enable
 * prompt.
 */
@RunWith(AppTestRunner.class)
public class GtmShellTest {

    /**
     * The application context shared by setUp and the helpers for binding the service and sending
     * broadcasts.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Columns, data sets and the changed flag kept by DataWorld would otherwise leak from an
        // earlier test into this one.
        DataWorld.clearAll();
    }

    private GtmBaseActivity open() {
        // setupService creates the service and runs its creation, and the shadow binding hands
        // this same instance to the activity when it binds.
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        // The "selectedDataSource" extra carries a manual sensor, so the screen opens on manual
        // entry, which needs no device.
        Intent intent = new Intent(app, GtmBaseActivity.class)
                .putExtra("selectedDataSource", new Sensor2(app, SensorType.MANUAL));
        GtmBaseActivity activity = Robolectric.buildActivity(GtmBaseActivity.class, intent).setup().get();
        // setup() takes the activity through creation to resumed, and idling then runs whatever
        // startup queued on the main thread, so the screen is settled before the test acts.
        idle();
        return activity;
    }

    private static void idle() {
        // Tasks posted to the main looper run only when the test idles it, so every step that
        // triggers posted work is followed by this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers through the main looper, so the idle right after makes
        // the receivers run before send returns.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    @Test
    public void progressAndSetupBroadcastsShowAndHideTheProgressOverlay() {
        GtmBaseActivity activity = open();
        assertFalse(activity.isProgressShowing());

        // The "message" extra becomes the overlay text that is checked right after.
        send(new Intent("showProgress").putExtra("message", "Connecting"));
        assertTrue(activity.isProgressShowing());
        assertEquals("Connecting", ((TextView) activity.findViewById(ViewIds.progress_message)).getText().toString());

        // The changed flag is set first so the test can see dataWorldIsSetup clear it as well as
        // hide the overlay.
        DataWorld.setChanged(true);
        send(new Intent("dataWorldIsSetup"));
        assertFalse(activity.isProgressShowing());
        assertFalse(DataWorld.isChanged());
    }

    @Test
    public void statusNameBroadcastNamesTheDataFile() {
        GtmBaseActivity activity = open();
        // The expected name comes from the same helper and is computed before the broadcast, so it
        // matches the unique form the screen derives from "Pendulum".
        String expected = SensorUtils.uniqueFileName(activity, "Pendulum");

        send(new Intent("StatusName").putExtra("message", "Pendulum"));

        assertEquals(expected, activity.getDataSource().getFileName());
        assertEquals(expected, activity.getActionBar().getTitle().toString());
    }

    @Test
    public void fileNewBroadcastOffersANewSessionWhenNothingIsUnsaved() {
        GtmBaseActivity activity = open();
        // Nothing is marked unsaved, which is the case in which fileNew is expected to open
        // NewSessionDialog.
        activity.setOptionsMenuDirty(false);

        send(new Intent("fileNew"));

        assertTrue(activity.getOpenDialog() instanceof NewSessionDialog);
    }

    @Test
    public void viewsDialogSwitchesTheViewAndBackReturnsToTheGraph() {
        GtmBaseActivity activity = open();
        // A manual-entry screen opens on a single graph.
        assertEquals(DisplayMode.GRAPH_1, activity.getViewState());

        ViewStateDialog dialog = ViewStateDialog.newInstance(activity.getViewState(), false);
        activity.showDialog(dialog);
        idle();
        // Without meters the rows are table, 1, 2, 3 graphs, table with graph.
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(0);
        // The idle lets the item's click handler finish switching the layouts before visibility is
        // checked.
        idle();

        assertEquals(DisplayMode.TABLE, activity.getViewState());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.main_table_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.main_graph_layout).getVisibility());

        // Back from the table returns to GRAPH_1 and swaps which of the two layouts is visible.
        activity.onBackPressed();
        assertEquals(DisplayMode.GRAPH_1, activity.getViewState());
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.main_graph_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(ViewIds.main_table_layout).getVisibility());
    }

    @Test
    public void eventModeChangeReachesDataWorldAndTheSources() {
        GtmBaseActivity activity = open();
        // The receiver records DataWorld's mode at the moment each broadcast arrives, which shows
        // whether DataWorld changed before the broadcast went out.
        final List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(DataWorld.getDataMode().toString());
            }
        }, new IntentFilter("collectionModeChanged"));

        // Switching to event mode also moves the screen to TABLE_GRAPH, as checked below.
        activity.setCollectionMode(CollectionMode.MODE_EVENT, ProbeMode.MODE_EWE, "Trial", "cm");
        idle();

        assertEquals(CollectionMode.MODE_EVENT, DataWorld.getDataMode());
        assertEquals(ProbeMode.MODE_EWE, DataWorld.getUnitMode());
        assertEquals(DisplayMode.TABLE_GRAPH, activity.getViewState());
        // Receivers run only after DataWorld holds the new mode.
        assertEquals(1, heard.size());
        // Exactly one broadcast, and in it the mode already reads as MODE_EVENT.
        assertEquals("MODE_EVENT", heard.get(0));
    }

    @Test
    public void changedDataIsWrittenToTheDataFileOnLeaving() throws Exception {
        GtmBaseActivity activity = open();
        String title = activity.getDataSource().getFileName();
        // The data file sits in the data-model directory under the source's file name; deleting it
        // first means its presence afterwards proves the save.
        File file = new File(SensorUtils.getDataModelDir(activity), title);
        file.delete();
        // Starting clean makes sure the dirty flag checked below was set by the broadcast.
        activity.setOptionsMenuDirty(false);

        // DataWorld reports changed columns; the screen marks the data as unsaved.
        ArrayList<String> changed = new ArrayList<>();
        changed.add("102");
        // Column id "102" is the one this class reads as the y column in the CSV test; a single
        // changed id is enough to mark the data unsaved.
        send(new Intent("statusChanged").putStringArrayListExtra("columnIds", changed));
        assertTrue(activity.isOptionsMenuDirty());

        // onStop saves without finishing or disconnecting.
        activity.finishOrDisconnect(false, false);
        // The save runs in the background, and actionPending is already true when
        // finishOrDisconnect returns.
        assertTrue(activity.actionPending);
        // Waits at most 100 × 50 ms = 5 s, idling each round so work the save posts back to the
        // main thread can run.
        for (int i = 0; i < 100 && activity.actionPending; i++) {
            Thread.sleep(50);
            idle();
        }

        // Once the flag drops the file must exist with content, the dirty flag must be cleared and
        // the progress overlay hidden.
        assertFalse(activity.actionPending);
        assertTrue(file.isFile());
        assertTrue(file.length() > 0);
        assertFalse(activity.isOptionsMenuDirty());
        assertFalse(activity.isProgressShowing());
    }

    @Test
    public void backWithNothingUnsavedQuitsToTheExperimentList() {
        GtmBaseActivity activity = open();
        activity.setOptionsMenuDirty(false);

        activity.onBackPressed();

        // getNextStartedActivity returns the intent the activity passed to startActivity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExperimentBaseActivity.class.getName(), next.getComponent().getClassName());
        // Both flags together start the experiment list as the root of a new task with the old
        // task cleared, so the graph screen is not left beneath it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        // Leaving also clears DataWorld: column "101", which manual entry created, is gone.
        assertEquals(null, DataWorld.getColumn("101"));
    }

    @Test
    public void collectionOptionsPanelOffersBothModesAndBackClosesIt() {
        GtmBaseActivity activity = open();

        activity.showDataCollectionOptions();
        assertTrue(activity.isDataCollectionOptionsVisible());
        Spinner modes = activity.findViewById(ViewIds.action_choose_data_collection_mode);
        // Exactly two entries, time based first and event based second, with the first selected on
        // a fresh screen.
        assertEquals(2, modes.getAdapter().getCount());
        assertEquals(activity.getString(StringResources.collection_mode_time_based), modes.getAdapter().getItem(0));
        assertEquals(activity.getString(StringResources.collection_mode_event_based), modes.getAdapter().getItem(1));
        assertEquals(0, modes.getSelectedItemPosition());

        // Back closes the panel first and keeps the screen on GRAPH_1 rather than leaving it.
        activity.onBackPressed();
        assertFalse(activity.isDataCollectionOptionsVisible());
        assertEquals(DisplayMode.GRAPH_1, activity.getViewState());
    }

    @Test
    public void bluetoothTurnedOnElsewhereClosesTheEnableBluetoothDialog() {
        GtmBaseActivity activity = open();
        BluetoothDisabledDialog dialog = BluetoothDisabledDialog.newInstance();
        activity.showDialog(dialog);
        idle();
        // The dialog is confirmed as showing before any Bluetooth broadcast is sent.
        assertTrue(dialog.getDialog().isShowing());

        // Sent as an app-wide broadcast, as the system sends it; the TURNING_ON state must leave
        // the dialog open.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle();
        assertTrue(dialog.getDialog().isShowing());

        // STATE_ON is the state that must close the dialog.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        // After dismissal getDialog may return null, so either null or not showing counts as
        // closed.
        assertTrue(dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void sharingTheTableExportsTheTypedRowsAsCsv() throws Exception {
        GtmBaseActivity activity = open();
        activity.setViewState(DisplayMode.TABLE, false, true);
        DataColumn2 x = DataWorld.getColumn("101");
        DataColumn2 y = DataWorld.getColumn("102");
        // Two rows are typed: x holds 1 and 2, y holds 4 and 9.
        x.setText(activity, 0, "1", false);
        y.setText(activity, 0, "4", false);
        x.setText(activity, 1, "2", false);
        y.setText(activity, 1, "9", false);

        // Calling the permission callback directly starts the export without a permission prompt.
        activity.onStoragePermissionGranted();
        assertTrue(activity.isSharing());
        // The same bounded polling as the save test: at most 100 × 50 ms while the export is
        // running.
        for (int i = 0; i < 100 && activity.isSharing(); i++) {
            Thread.sleep(50);
            idle();
        }

        assertFalse(activity.isSharing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        // A file:// URI makes the chooser throw on Android 7 and later; the file goes through the
        // app's FileProvider with a read grant instead.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The CSV is read back through the content resolver, so the read goes through the provider
        // and its grant.
        List<String> lines = new BufferedReader(new InputStreamReader(
                activity.getContentResolver().openInputStream(stream), StandardCharsets.UTF_8)).lines()
                .collect(Collectors.toList());
        // One header line naming both columns, then one line per typed row.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains(x.getColumnName()));
        assertTrue(lines.get(0).contains(y.getColumnName()));
        // Values are joined with GraphUtils' CSV separator, so the expected lines follow whatever
        // separator it returns.
        assertEquals("1" + GraphUtils.getCsvSeparator() + "4", lines.get(1));
        assertEquals("2" + GraphUtils.getCsvSeparator() + "9", lines.get(2));
    }
}
