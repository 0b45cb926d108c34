/*
 * Hosts the graph, table and meter screen for one data source (a Sensor2). It owns three
 * executives that draw the views, the action bar's collect, stop and keep buttons, and the options
 * menu, and it forwards user actions to a DataWorldService that is bound in onResume and unbound
 * in onPause. DataWorld holds the state these methods share: graph mode, data mode, unit mode and
 * columns. Local fields track reconnects, pending saves and battery warnings. Service events
 * arrive through local broadcast receivers, and any change that could lose unsaved data goes
 * through startTask, with the follow-up step for each ActionCode carried out in
 * handleDialogResult.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.VSTSensorSetup;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.graphicalanalysis.LaunchSettingsClickListener;
import com.bratelix.android.gtmlib.ble.BleReconnector;
import com.bratelix.android.gtmlib.ble.ConnectionCallbacks;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.DdsRecord;
import com.bratelix.android.gtmlib.dataworld.ProbeMode;
import com.bratelix.android.gtmlib.dataworld.UpgradeState;
import com.bratelix.android.gtmlib.dataworld.SensorCalibrations;
import com.bratelix.android.gtmlib.dataworld.SensorColumn;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.help.HelpBaseActivity;
import com.bratelix.android.gtmlib.help.HelpGwActivity;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorId;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Also serves as the ConnectionCallbacks target for BleReconnector, which receives this activity
 * in startConnection.
 */
public class GtmBaseActivity extends DialogHostActivity implements ConnectionCallbacks {
    /**
     * Mode last applied by setViewState, which compares it with the requested mode so that an
     * unchanged mode is skipped unless reset is asked. getViewState reads DataWorld's graph mode
     * instead, so the two can differ, for example after DataWorld is changed elsewhere.
     */
    DisplayMode viewState = DisplayMode.NONE;

    /**
     * State strings from saveSensorState, keyed by the source's display name. A later state for
     * the same name replaces the earlier one.
     */
    Map<String, String> sensorStates = new HashMap<>();

    boolean bleDetailsEnabled;

    /**
     * Lowest battery percentage already warned about. It starts at 100 and getBatteryWarning only
     * ever lowers it, so each of the 10, 5, 3, 2 and 1 steps warns at most once per activity
     * instance.
     */
    int batteryThreshold = 100;

    private boolean bigDataOk;

    /**
     * Set by showStartDialog. onReconnectFailed shows its failure dialog only while this is set
     * and then clears it, so each start dialog leads to at most one failure dialog.
     */
    private boolean dialogPending;

    /**
     * Address handed to showBluetoothError or showPairingPrompt when handleDialogResult receives
     * BLE_RECONNECT or LQS_RECONNECT.
     */
    String reconnectAddress;

    /**
     * Together with the next three pending fields, holds the arguments of a setCollectionMode call
     * while its save task runs. handleDialogResult's CHANGE_COLLECTION_MODE case replays them into
     * changeCollectionMode and then resets them to null or false.
     */
    private String pendingNote;

    private String pendingName;

    /**
     * Title and subtitle recorded by startConnection for the BleFailedDialog that
     * onReconnectFailed may show. Both are cleared once that dialog is shown.
     */
    private String pendingTitle;

    private String pendingSubtitle;

    private boolean pendingModeEwe;

    private CollectionMode pendingCollectionMode;

    /**
     * Saved and restored with the instance state. onResume recomputes it and clears it again after
     * showing the Bluetooth-disabled dialog.
     */
    private boolean showEnableBluetooth;

    private ActionMode actionMode;

    /**
     * While true, shareIfReady does nothing, so a second share request does not start a second
     * ShareTask.
     */
    boolean sharing;

    /**
     * Marks data changes not yet saved. While it is set, finishOrDisconnect and onChangeUnits
     * start a save task instead of acting directly. Only setOptionsMenuDirty(true) refreshes the
     * menu; clearing the flag does not.
     */
    private boolean optionsMenuDirty;

    /**
     * True between onPause and onResume. onTrimMemory skips its explicit collection while this is
     * set.
     */
    private boolean paused;

    /**
     * Guards startTask so that only one save task runs at a time. handleDialogResult and onResume
     * clear it, and getSensorState reads it together with sensorId.
     */
    protected boolean actionPending;

    public boolean detailsShown;

    public Sensor2 dataSource;

    private ViewGroup collectButtonLayout;

    private View collectButtonGroup;

    private View stopCollectionButtonGroup;

    private View keepButtonGroup;

    private View keepButtonGroupDisabled;

    /**
     * Counts showBluetoothError calls. The first call shows the detailed error dialog with the
     * message; later calls show the shorter failure dialog.
     */
    int attemptCount;

    private boolean manualScaled;

    /**
     * Current BLE reconnector. startConnection and onPause shut it down unless its cycle has
     * already stopped, so at most one runs under this activity.
     */
    private BleReconnector reconnectTask;

    /**
     * Null until the service connection supplies it. isCollecting, isSensorReady,
     * isSensorConnected, getCollectionTime, switchDataSource and setCollectionActive check for
     * null; many other methods call it directly and need it to be set.
     */
    public DataWorldService dataWorldService;

    /**
     * Width and orientation read in onCreate. onConfigurationChanged compares them with the new
     * configuration to decide whether the executives get onConfigChanged.
     */
    public int screenWidthDp;

    /**
     * setCollectionActive stores the requested orientation here before it locks a built-in sensor
     * run to the current orientation. onPause restores it and clears orientationLocked.
     */
    public int savedOrientation;

    public boolean orientationLocked;

    public int orientation;

    /**
     * Marks a source switch that could not reach the service yet because it was not bound. It is
     * cleared once switchDataSource does reach the service.
     */
    boolean connectPending;

    /**
     * Last known battery percentage, or null when it is unknown. switchDataSource resets it. The
     * menu shows the battery item only when it is non-null and uses the value as the icon level.
     */
    public Integer batteryLevel;

    /**
     * Sensor id waiting for a switch. While it is non-null, getSensorState reports headless
     * states, updateActionBar labels with it instead of the source's id, and the zero-readings
     * item is hidden. handleDialogResult's SENSOR_ID_CHANGED case unboxes it, and connectSensorId
     * clears it.
     */
    public Integer sensorId;

    /**
     * When set, maybeSwitchGweaMode retypes the source to its pH or mV variant and restarts
     * collection.
     */
    public boolean gweaPending;

    /**
     * Set on entry to reconnectSensor and cleared by rollbackReconnect. It decides whether
     * switchDataSource starts the source or restarts it, and whether a location-permission result
     * goes back into reconnectSensor.
     */
    public boolean reconnecting;

    private static String deviceModel;

    /**
     * Only logged at startup, from Build.MODEL in onResume.
     */
    boolean pendingFlag;

    boolean bleSwitching;

    /**
     * View mode captured by connectSensorId before it clears DataWorld. changeCollectionMode reads
     * it and picks GRAPH_2 when it is NONE.
     */
    DisplayMode graphViewState = DisplayMode.GRAPH_1;

    /**
     * Filled once by initExecutives with one meter, one table and one graph executive, in that
     * order. findExecutive returns the first match by class, and the broadcast helpers visit all
     * three in list order.
     */
    final List<GraphTableExecutive> executives = new ArrayList<>();

    /**
     * Container view id per display mode. The three graph modes share one container, and TABLE and
     * TABLE_GRAPH share another, so setViewState shows exactly one container and hides the rest.
     */
    private final Map<DisplayMode, Integer> layoutIds = new HashMap<>();

    /**
     * Modes pushed by partial view changes. onBackPressed pops one before any other back handling,
     * except closing the options panel.
     */
    private final Stack<DisplayMode> viewStack = new Stack<>();

    /**
     * Each receiver below is registered in onResume under its own action string and unregistered
     * in onPause. A new receiver must be added to both lists, or it will miss events or stay
     * registered while paused.
     */
    private final BroadcastReceiver unitsReceiver = new ReloadReceiver(this);

    private final BroadcastReceiver socketReceiver = new UpdateReceiver(this);

    private final BroadcastReceiver sensorFoundReceiver = new SensorSetReceiver(this);

    private final BroadcastReceiver sensorIdReceiver = new SensorIdChangeReceiver(this);

    private final BroadcastReceiver dataWorldSetupReceiver = new DataResetReceiver(this);

    private final BroadcastReceiver dataSetAddedReceiver = new NoOpReceiver(this);

    private final BroadcastReceiver columnDataReceiver = new ColumnsRemovedReceiver(this);

    private final BroadcastReceiver statusReceiver = new ColumnsChangedReceiver(this);

    private final BroadcastReceiver metersReceiver = new ResetReceiver(this);

    private final BroadcastReceiver messageReceiver = new MessageReceiver(this);

    private final BroadcastReceiver columnLiveReceiver = new StateRefreshReceiver(this);

    private final BroadcastReceiver bleCollectionReceiver = new ReconnectCompleteReceiver(this);

    private final BroadcastReceiver bleDdsReceiver = new DdsRecordReceiver(this);

    private final BroadcastReceiver collectionStartedReceiver = new ActivityUpdateReceiver(this);

    private final BroadcastReceiver fileNewReceiver = new FileNewReceiver(this);

    private final BroadcastReceiver progressReceiver = new MessageReceiver2(this);

    /**
     * Callback for the action mode started by startPredictionMode; editCallback below serves
     * startEditMode. Both store the returned mode in actionMode.
     */
    private final ActionMode.Callback shareCallback = new ClearActionModeCallback(this);

    private final ActionMode.Callback editCallback = new ClipboardActionModeCallback(this);

    private final BroadcastReceiver sourceConnectedReceiver = new FirmwareUpgradeReceiver(this);

    /**
     * Passed to bindService in onResume and to unbindService in onPause, so each resume binds once
     * and each pause releases that binding.
     */
    private final ServiceConnection dataWorldConnection = new DataWorldServiceConnection(this);

    private final BroadcastReceiver collectionStoppedReceiver = new OrientationResetReceiver(this);

    private final BroadcastReceiver sourceDisconnectedReceiver = new DisconnectReceiver(this);

    private final BroadcastReceiver firmwareReceiver = new FirmwareVersionReceiver(this);

    private final BroadcastReceiver batteryReceiver = new BatteryLevelReceiver(this);

    private final BroadcastReceiver nameChangeReceiver = new NameChangeReceiver(this);

    /**
     * Asks the system document picker for a new file named after the source title. The result
     * comes back to onActivityResult under request code 66, which writes the data there. Below API
     * 19, where ACTION_CREATE_DOCUMENT does not exist, nothing happens, and onPrepareOptionsMenu
     * hides the item on those versions.
     */
    @SuppressLint("InlinedApi")
    void saveExperiment() {
        if (Build.VERSION.SDK_INT >= 19) {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_TITLE, dataSource.getTitle());
            intent.setType("application/x-sqlite-3");
            startActivityForResult(intent, 66);
        }
    }

    /**
     * Toasts why a sensor cannot be used, but only for a Bluetooth source that is not a BLE
     * sensor, and only while the device details dialog is not open. A null id with a column names
     * the column. Otherwise the id is checked first for being excluded (not currently supported)
     * and then for being an unsupported auto id (never supported, naming the brand). An id that
     * passes both checks shows nothing.
     */
    void showSensorWarning(Integer sensorId2, SensorColumn sensor, boolean isLane) {
        if ((getOpenDialog() == null || !(getOpenDialog() instanceof DeviceDetailsDialog)) && getDataSource().usesBluetooth() && !getDataSource().isBleSensor()) {
            if (sensorId2 == null && sensor != null) {
                Toast.makeText(GtmBaseActivity.this, getString(R.string.sensor_not_currently_supported_verbose, sensor.name), Toast.LENGTH_LONG).show();
            } else if (SensorMapLoader.isExcludedId(sensorId2.intValue(), dataSource.isBleInterface())) {
                Toast.makeText(GtmBaseActivity.this,
                        getString(R.string.sensor_not_currently_supported_verbose, SensorMapLoader.getSensorName(GtmBaseActivity.this, sensorId2.intValue(), true)),
                        Toast.LENGTH_LONG).show();
            } else if (SensorMapLoader.isUnsupportedAutoId(sensorId2.intValue(), true, true)) {
                String gwlBrandName = getString(R.string.gwl_brand_name);
                Toast.makeText(GtmBaseActivity.this, getString(R.string.sensor_will_never_be_supported_verbose, SensorMapLoader.getSensorName(GtmBaseActivity.this, sensorId2.intValue(), true), gwlBrandName),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the save task on the thread pool and marks an action as pending. A second call while
     * one is pending is dropped, so its ActionCode never reaches handleDialogResult. The dirty
     * flag is cleared before the save finishes.
     */
    void startTask(String title, ActionCode action) {
        if (!actionPending) {
            actionPending = true;
            setOptionsMenuDirty(false);
            new SaveFileTask(this, SensorUtils.getDataModelDir(this), title, action).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The six sensor types that reconnectSensor and onPrepareOptionsMenu handle like LabQuest
     * sources. For these, reconnecting goes through the Bluetooth checks and the source dialog.
     */
    public static boolean isGwSensor(SensorType type) {
        return type.equals(SensorType.GW_LINK) || type.equals(SensorType.GWEA_MV) || type.equals(SensorType.DUMB_SENSOR) || type.equals(SensorType.GWEA_PH) || type.equals(SensorType.GWT) || type.equals(SensorType.HRM);
    }

    /**
     * Chooses between one and three graphs. With no sensors, or in event mode, the answer is 1.
     * Otherwise, a mixed configuration from the first isMixedConfigurationWithSensors call gives
     * 2, a mixed configuration from the second call alone gives 3, and neither gives the size of
     * the unit map capped at 3. For example, four unit entries with no mixing give min(3, 4) = 3,
     * and a single entry gives 1.
     */
    final int getGraphCount() {
        int graphCount = 1;
        Map sensors = getDataSource().getSensorMap();
        if (!sensors.isEmpty()) {
            Map left = SensorCalibrations.countUnitsOfSensors(sensors, false);
            boolean leftG = SensorCalibrations.isMixedConfigurationWithSensors(sensors, true, this, true);
            boolean rightG = SensorCalibrations.isMixedConfigurationWithSensors(sensors, false, this, true);
            if (!DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                // The nested ternary reads: leftG gives 2; not leftG but rightG gives 3; neither
                // gives min(3, left.size()).
                graphCount = (leftG || !rightG) ? leftG ? 2 : Math.min(3, left.size()) : 3;
            }
        }
        return graphCount;
    }

    /**
     * Acts only while gweaPending is set. It retypes the source from its pH-mode flag, marks
     * DataWorld changed and calls startCollection, which clears all DataWorld data before
     * attaching again.
     */
    final void maybeSwitchGweaMode() {
        if (gweaPending) {
            if (getDataSource().isPhMode()) {
                getDataSource().setType(SensorType.GWEA_PH);
            } else {
                getDataSource().setType(SensorType.GWEA_MV);
            }
            DataWorld.setChanged(true);
            startCollection();
        }
    }

    // Warns once per threshold (10, 5, 3, 2, 1 percent) as the battery drains.
    final String getBatteryWarning() {
        boolean threshold = false;
        String out = null;
        // Trace with the threshold at 100: a level of 8 fails the 1, 2, 3 and 5 tests and matches
        // 10, so the threshold becomes 10 and a warning string is built. A later 7 matches
        // nothing, because 10 is not below 10, and returns null; 4 then matches 5. A drop straight
        // from 12 to 2 matches 2 first and skips the 10, 5 and 3 warnings. batteryLevel must be
        // non-null here.
        if (batteryThreshold >= batteryLevel.intValue()) {
            if (1 < batteryThreshold && batteryLevel.intValue() <= 1) {
                threshold = true;
                batteryThreshold = 1;
            } else if (2 < batteryThreshold && batteryLevel.intValue() <= 2) {
                threshold = true;
                batteryThreshold = 2;
            } else if (3 < batteryThreshold && batteryLevel.intValue() <= 3) {
                threshold = true;
                batteryThreshold = 3;
            } else if (5 < batteryThreshold && batteryLevel.intValue() <= 5) {
                threshold = true;
                batteryThreshold = 5;
            } else if (10 < batteryThreshold && batteryLevel.intValue() <= 10) {
                threshold = true;
                batteryThreshold = 10;
            }
            if (threshold) {
                out = getString(R.string.ble_battery_warning, new Object[]{getDataSource().getDisplayName(), String.valueOf(batteryLevel)});
            }
        }
        return out;
    }

    /**
     * True only when the active data set already holds samples and the source type streams live
     * readings: built-in, GWEA mV or pH, GWT, GW link, LabQuest stream or HRM. setCollectionActive
     * uses this to snapshot the earlier run before a new one starts.
     */
    private boolean isLiveSource() {
        return DataWorld.getActiveDataSet().hasSamples() && (dataSource.type.equals(SensorType.BUILT_IN_SENSORS) || dataSource.type.equals(SensorType.GWEA_MV) || dataSource.type.equals(SensorType.GWEA_PH) || dataSource.type.equals(SensorType.GWT) || dataSource.type
                .equals(SensorType.GW_LINK) || dataSource.type.equals(SensorType.LQSTREAM) || dataSource.type.equals(SensorType.HRM));
    }

    /**
     * This and the similar loops below each forward one event to every executive in list order:
     * meter, then table, then graph.
     */
    final void updateExecutives() {
        for (GraphTableExecutive e : executives) {
            e.onUpdate();
        }
    }

    /**
     * Sends every column id, in DataWorld's sorted order, through notifyExecutivesColumn. That
     * method also refreshes the action bar after each id, so a long column list means repeated bar
     * updates.
     */
    private void refreshColumns() {
        for (String id : DataWorld.getColumnIdsSorted()) {
            notifyExecutivesColumn(id);
        }
    }

    final void pauseExecutives() {
        for (GraphTableExecutive e : executives) {
            e.onStop();
        }
    }

    /**
     * Starts a share only when none is running and ensureStoragePermission returns true. When it
     * returns false, nothing runs here.
     */
    private void shareIfReady() {
        if (!sharing && ensureStoragePermission()) {
            onStoragePermissionGranted();
        }
    }

    /**
     * Re-attaches the current source to the service with the flag false (startCollection passes
     * true), no DDS record, and this activity as the callback.
     */
    final void connectDataService() {
        dataWorldService.reinitializeWithFlag(dataSource, false, null, this);
    }

    /**
     * Inflates a fresh custom view on every call, from onCreate and from each configuration
     * change, and rebinds the five button fields to it, so updateActionBar always changes the
     * views that are shown. The collect group starts hidden until updateActionBar decides. Without
     * an action bar, the fields keep their earlier values, which are null on the first call.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Flips bit 16 of the current options within mask 16; the calls below then set the
            // title, custom view and home flags explicitly.
            actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ 16, 16);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            View layout = layoutInflater.inflate(R.layout.ab_left_layout, null);
            collectButtonLayout = (LinearLayout) layout.findViewById(R.id.collect_button_layout);
            collectButtonGroup = layout.findViewById(R.id.collect_button_group);
            stopCollectionButtonGroup = layout.findViewById(R.id.stop_collection_button_group);
            keepButtonGroup = layout.findViewById(R.id.keep_button_group);
            keepButtonGroupDisabled = layout.findViewById(R.id.keep_button_group_disabled);
            collectButtonLayout.setVisibility(View.GONE);
            collectButtonGroup.setOnClickListener(new CollectClickListener(this));
            stopCollectionButtonGroup.setOnClickListener(new CollectToggleListener(this));
            keepButtonGroup.setOnClickListener(new EventModeClickListener(this));
            actionBar.setCustomView(layout);
        }
    }

    /**
     * Finds the row to keep next and the column that labels it. Hardware-backed columns with data
     * set the row to their largest valid size, so sizes 4 and 6 give row index 6, the seventh row.
     * Among the remaining columns, the first event-source column in sorted order becomes the label
     * column, or null if there is none. Both go to promptForColumnName.
     */
    final void selectLiveColumn() {
        List<String> ids = DataWorld.getActiveDataSet().copyColumnIds();
        // Sorting first makes "the first event-source column" depend on the comparator's order
        // rather than on the data set's storage order.
        Collections.sort(ids, new SensorIdComparator(this));
        boolean foundLive = false;
        String liveColumn = null;
        int maxId = 0;
        for (String id : ids) {
            DataColumn2 c = DataWorld.getColumn(id);
            if (c.isHardwareBacked() && c.getValidSize() > 0) {
                maxId = Math.max(maxId, c.getValidSize());
            } else {
                if (!foundLive && c.isEventSource()) {
                    liveColumn = id;
                    foundLive = true;
                }
            }
        }
        promptForColumnName(liveColumn, maxId);
    }

    /**
     * Passes the flag to each executive's onFlagEvent. Only setSensorActive(false) calls this,
     * always with false.
     */
    private void setExecutivesActive(boolean active) {
        for (GraphTableExecutive e : executives) {
            e.onFlagEvent(active);
        }
    }

    /**
     * Hides the options panel when the layout has one and refreshes the action bar. Through
     * invalidateOptionsMenu, that also brings back the menu items hidden while the panel showed.
     */
    public void hideDataCollectionOptions() {
        ViewGroup dataCollectionOptionsLayout = (ViewGroup) findViewById(R.id.data_collection_options_layout);
        if (dataCollectionOptionsLayout != null) {
            dataCollectionOptionsLayout.setVisibility(View.GONE);
            updateActionBar();
        }
    }

    /**
     * False when the current layout has no options panel, so callers treat a missing panel as
     * hidden.
     */
    public boolean isDataCollectionOptionsVisible() {
        ViewGroup dataCollectionOptionsLayout = (ViewGroup) findViewById(R.id.data_collection_options_layout);
        return dataCollectionOptionsLayout != null ? dataCollectionOptionsLayout.getVisibility() == View.VISIBLE : false;
    }

    /**
     * Marks a reconnect in progress, then branches on the source. Plain sources restart only when
     * they are built-in sensors; other plain types do nothing else. LabQuest and the isGwSensor
     * types need Bluetooth to be on and coarse location to be granted before the source dialog
     * opens. A missing permission triggers a request, and an approving result re-enters this
     * method.
     */
    public void reconnectSensor() {
        reconnecting = true;
        if (!dataSource.isLabQuestPending() && !dataSource.isLabQuest() && !isGwSensor(DataWorld.getSourceType())) {
            if (DataWorld.getSourceType().equals(SensorType.BUILT_IN_SENSORS)) {
                dataWorldService.startSource(dataSource, this);
                dataSource.setDisconnected(false);
                dataSource.setType(SensorType.BUILT_IN_SENSORS);
            }
        } else if (!isBluetoothEnabled()) {
            showDialog(BluetoothDisabledDialog.newInstanceAfterEnable(true));
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // the result arrives in onRequestPermissionsResult under the same request code
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationRequestCode);
        } else {
            showDialog(BleSourceDialogFragment.newInstance());
        }
    }

    /**
     * Unlike stopCollection, this also deactivates the source and tells the executives they are
     * inactive before going offline.
     */
    public void disconnectSensor() {
        setSensorActive(false);
        dataSource.setDisconnected(true);
        dataWorldService.goOffline();
        updateExecutives();
        updateActionBar();
        refreshExecutives();
    }

    /**
     * Cancels only a reconnect started through reconnectSensor and marks the source disconnected.
     * The action bar is refreshed in either case.
     */
    public void rollbackReconnect() {
        if (reconnecting) {
            LogSettings.log(LogCategory.Reconnect, null, "rolling back reconnect connected? " + dataWorldService.isConnected());
            dataWorldService.cancelReconnect();
            reconnecting = false;
            dataSource.setDisconnected(true);
        }
        updateActionBar();
    }

    /**
     * Toggles units through DataWorld. Executives hear about the new units only when GraphUtils
     * has a description for them; otherwise the toggle happens silently.
     */
    public void changeUnits() {
        String newUnits = DataWorld.toggleUnits(this);
        String description = GraphUtils.getUnitsDescription(this, newUnits);
        if (description != null) {
            for (GraphTableExecutive e : executives) {
                e.onPairEvent(newUnits, description);
            }
        }
    }

    /**
     * Local sources stop collecting and go inactive, while remote sources are left running before
     * the service shuts down and DataWorld is cleared. The target activity is loaded by name
     * through the class loader, so this class has no compile-time reference to it. If the class is
     * absent, only an error is logged and this activity stays open. CLEAR_TASK with NEW_TASK
     * replaces the current task, so Back cannot return here.
     */
    public void quitToGraphicalAnalysis() {
        if (!getDataSource().isRemoteSource()) {
            setCollectionActive(false);
            dataSource.setActive(false);
        }
        dataWorldService.shutdown(false);
        DataWorld.clearAll();
        try {
            Intent ga = new Intent(this, getClassLoader().loadClass("com.bratelix.android.graphicalanalysis.ExperimentBaseActivity"));
            ga.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(ga);
        } catch (ClassNotFoundException e) {
            GraphUtils.logError("GtmBaseActivityNew", "", e);
        }
    }

    /**
     * Restores from DataWorld in this order: view, source type, configuration, sensor id.
     * DataWorld.getPosition() must be non-null. Streamed LabQuest ports are rebuilt from the
     * columns, and built-in sensors reconnect.
     */
    public void restoreViewState() {
        DisplayMode state = DataWorld.getDefaultGraphMode();
        setViewState(state, false, true);
        dataSource.setType(DataWorld.getSourceType());
        if (DataWorld.getExtraMap() != null) {
            dataSource.setConfiguration(this, DataWorld.getExtraMap());
        }
        dataSource.setSensorId(DataWorld.getPosition().intValue());
        if (dataSource.getSensorType().equals(SensorType.LQSTREAM)) {
            sendLqStreamSensors();
        }
        if (DataWorld.getSourceType().equals(SensorType.BUILT_IN_SENSORS)) {
            reconnectSensor();
        }
        for (String id : DataWorld.getColumnIdsSorted()) {
            notifyExecutivesColumn(id);
        }
    }

    /**
     * Shares whatever view is current. When no executive matches the mode, as with NONE, it falls
     * back to the table executive so that something is still shared.
     */
    @Override
    protected void onStoragePermissionGranted() {
        GraphTableExecutive current = getCurrentExecutive();
        if (current == null) {
            Log.w("GA", "choosing to share table when no executive is set for the graph, table, or meter view");
            current = getTableExecutive();
        }
        new ShareTask(this, current).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void hideExecutives() {
        for (GraphTableExecutive e : executives) {
            e.onClose();
        }
    }

    void showExecutives() {
        for (GraphTableExecutive e : executives) {
            e.onSave();
        }
    }

    /**
     * With unsaved changes, this saves first. handleDialogResult's CHANGE_UNITS case clears the
     * dirty flag and calls back here, so the second pass applies the change in the service
     * directly.
     */
    public void onChangeUnits() {
        if (isOptionsMenuDirty()) {
            startTask(dataSource.getTitle(), ActionCode.CHANGE_UNITS);
        } else {
            dataWorldService.applyUnitsChange();
        }
    }

    /**
     * When the table shares the screen with the graph (TABLE_GRAPH), the table relays out and
     * every graph is redrawn. In a graph mode, only the graph executive's refresh runs before the
     * table relayout. In any other mode, such as meter, table or NONE, every graph is redrawn and
     * the table relays out. A GraphTableMeter is never current in TABLE_GRAPH, because
     * findExecutive maps that mode to the controller.
     */
    public void updateViewLayout() {
        GraphTableExecutive current = getCurrentExecutive();
        if ((current instanceof GraphTableMeter) || ((current instanceof GraphTableController) && isTableGraphView())) {
            if (isTableGraphView()) {
                getTableExecutive().updateLayout();
                getGraphExecutive().refreshAllGraphs();
                return;
            }
            getGraphExecutive().refresh();
            getTableExecutive().updateLayout();
            return;
        }
        getGraphExecutive().refreshAllGraphs();
        getTableExecutive().updateLayout();
    }

    /**
     * Recomputes button visibility, title and subtitle from the source and service state, and
     * always ends with invalidateOptionsMenu, even when dataSource is null. It needs
     * setupActionBar to have bound the button fields.
     */
    public void updateActionBar() {
        if (dataSource != null) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                if (isDataCollectionOptionsVisible()) {
                    collectButtonLayout.setVisibility(View.GONE);
                } else if ((dataSource.isRemoteSource() && dataSource.isDisconnected()) || (!dataSource.isFile() && !dataSource.isManualEntry() && !dataSource.isHeadless())) {
                    boolean visible = isSensorReady();
                    collectButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (visible) {
                        collectButtonGroup.setVisibility(!isCollecting() ? View.VISIBLE : View.GONE);
                        stopCollectionButtonGroup.setVisibility(isCollecting() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    collectButtonLayout.setVisibility(View.GONE);
                }
                // Keep appears only in event mode. It is enabled while collecting and shown in its
                // disabled form otherwise; outside event mode, both forms are hidden.
                if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT) && isCollecting()) {
                    keepButtonGroup.setVisibility(View.VISIBLE);
                    keepButtonGroupDisabled.setVisibility(View.GONE);
                } else if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT) && !isCollecting()) {
                    keepButtonGroup.setVisibility(View.GONE);
                    keepButtonGroupDisabled.setVisibility(View.VISIBLE);
                } else {
                    keepButtonGroup.setVisibility(View.GONE);
                    keepButtonGroupDisabled.setVisibility(View.GONE);
                }
                // Phone layouts show icon-only buttons, while wider layouts add text labels.
                if (isPhoneLayout()) {
                    ((Button) keepButtonGroup).setText(null);
                    ((Button) keepButtonGroupDisabled).setText(null);
                    ((Button) collectButtonGroup).setText(null);
                    ((Button) stopCollectionButtonGroup).setText(null);
                } else {
                    ((Button) keepButtonGroup).setText(getString(R.string.action_keep));
                    ((Button) keepButtonGroupDisabled).setText(getString(R.string.action_keep));
                    ((Button) collectButtonGroup).setText(getString(R.string.action_collect));
                    ((Button) stopCollectionButtonGroup).setText(getString(R.string.action_stop));
                    ((Button) collectButtonGroup).setMinEms(getString(R.string.action_collect).length() - 2);
                    ((Button) stopCollectionButtonGroup).setMinEms(getString(R.string.action_collect).length() - 2);
                }
                // Subtitle precedence: file, remote, manual entry, built-in, other non-LabQuest
                // sources, then LabQuest states.
                actionBar.setTitle(dataSource.getTitle());
                if (dataSource.isFile()) {
                    if (getDataSource().isLabQuest() || getDataSource().isLabQuestPending()) {
                        actionBar.setSubtitle(getString(R.string.action_status_disconnected));
                    } else {
                        actionBar.setSubtitle(null);
                    }
                } else if (dataSource.isRemoteSource()) {
                    CharSequence title;
                    if (isSensorConnected()) {
                        title = getDataSource().getDisplayName();
                    } else {
                        title = getString(R.string.action_status_disconnected);
                    }
                    actionBar.setSubtitle(title);
                } else if (dataSource.isManualEntry()) {
                    actionBar.setSubtitle(R.string.manual_entry);
                } else if (dataSource.isBuiltIn()) {
                    actionBar.setSubtitle(R.string.built_in_sensors);
                } else if (!dataSource.isLabQuest() && !dataSource.isLabQuestPending()) {
                    // A Bluetooth source that is online or transitioning is named after the
                    // device. Headless and analog sources also need the sensor id in the map;
                    // otherwise they show "unknown sensor".
                    if (dataSource.usesBluetooth() && (isSensorReady() || getSensorState().equals(WorldState.TRANSITIONING))) {
                        if ((!dataSource.isAnalogInterface() && !dataSource.isHeadless()) || SensorMapLoader.hasSensor(getDataSource().getSensorId().intValue(), true)) {
                            actionBar.setSubtitle(dataSource.getDisplayName());
                        } else {
                            actionBar.setSubtitle(getString(R.string.unknown_sensor));
                        }
                    } else if ((!dataSource.isHeadless() && !dataSource.isAnalogInterface()) || !isSensorConnected()) {
                        if (dataSource.usesBluetooth() && !isSensorConnected()) {
                            actionBar.setSubtitle(getString(R.string.action_status_disconnected));
                        } else if (dataSource.usesBluetooth()) {
                            actionBar.setSubtitle(null);
                        }
                    } else {
                        // A pending sensorId overrides the source's own id. The checks run in
                        // order: unsupported auto id, excluded, known sensor, then any other id
                        // from 1 to 255 as unknown. Zero, negative values and 256 or above read as
                        // no sensor detected; for example 300 gives the "no sensor" text.
                        int sensorId = dataSource.getSensorId();
                        if (this.sensorId != null) {
                            sensorId = this.sensorId;
                        }
                        if (SensorMapLoader.isUnsupportedAutoId(sensorId, getDataSource().isBleInterface(), true)) {
                            actionBar.setSubtitle(getString(R.string.unsupported_sensor));
                        } else if (SensorMapLoader.isExcludedId(sensorId, getDataSource().isBleInterface())) {
                            actionBar.setSubtitle(getString(R.string.sensor_not_currently_supported));
                        } else if (SensorMapLoader.hasSensor(sensorId, true)) {
                            actionBar.setSubtitle(dataSource.getDisplayName());
                        } else if (sensorId > 0 && 256 > sensorId) {
                            actionBar.setSubtitle(getString(R.string.unknown_sensor));
                        } else {
                            actionBar.setSubtitle(getString(R.string.no_bta_sensor_detected));
                        }
                    }
                } else if (dataSource.isDisconnected() && !isSensorConnected()) {
                    actionBar.setSubtitle(getString(R.string.action_status_disconnected));
                } else if (!isSensorConnected()) {
                    actionBar.setSubtitle(getDataSource().getTitle());
                } else if (dataSource.isLabQuestPending()) {
                    actionBar.setSubtitle(getString(R.string.no_bta_sensor_detected));
                } else if (isSensorConnected() && !isSensorReady()) {
                    actionBar.setSubtitle(getString(R.string.no_bta_sensor_detected));
                } else {
                    actionBar.setSubtitle(getDataSource().getBluetoothDevice().getName());
                }
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Starts a new run from nothing: all DataWorld data is cleared and the graph is enabled. The
     * source is re-attached with the flag true, renamed to a unique file title, and the executives
     * are shown.
     */
    public void startCollection() {
        DataWorld.clearAll();
        setHintState(true, false);
        dataWorldService.reinitializeWithFlag(dataSource, true, null, this);
        setDeviceName(SensorUtils.uniqueFileName(this, dataSource.getTitle()));
        for (GraphTableExecutive e : executives) {
            e.onShow();
        }
    }

    /**
     * Maps a mode to the executive class that draws it: meter for METER_DIGITAL, the controller
     * for TABLE and TABLE_GRAPH, and the graph executive for the three graph modes. NONE and other
     * modes give null, as does any lookup before initExecutives has run.
     */
    GraphTableExecutive findExecutive(DisplayMode state) {
        GraphTableExecutive e2 = null;
        for (GraphTableExecutive e : executives) {
            switch (state) {
                case METER_DIGITAL:
                    if (e instanceof TopMeterTablePresenter) {
                        e2 = e;
                        // These breaks leave only the switch; the null check after it returns the
                        // first match.
                        break;
                    }
                    break;
                case TABLE:
                case TABLE_GRAPH:
                    if (e instanceof GraphTableController) {
                        e2 = e;
                        break;
                    }
                    break;
                case GRAPH_1:
                case GRAPH_2:
                case GRAPH_3:
                    if (e instanceof GraphTableMeter) {
                        e2 = e;
                        break;
                    }
                    break;
                default:
                    break;
            }
            if (e2 != null) {
                return e2;
            }
        }
        return e2;
    }

    /**
     * Takes the source offline and refreshes the views, but leaves it active. disconnectSensor is
     * the variant that also deactivates it.
     */
    public void stopCollection() {
        dataSource.setDisconnected(true);
        dataWorldService.goOffline();
        refreshExecutives();
        updateActionBar();
    }

    /**
     * Keeps the started mode so that finishActionMode can end it later, and replaces its title
     * area with the ab_prediction_edit layout.
     */
    public void startPredictionMode() {
        actionMode = startActionMode(shareCallback);
        View v2 = layoutInflater.inflate(R.layout.ab_prediction_edit, null);
        actionMode.setCustomView(v2);
    }

    /**
     * Clears the field after finishing, so a second call does nothing.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    public void startEditMode() {
        actionMode = startActionMode(editCallback);
    }

    /**
     * Forwards a name and colour pair to every executive's onNamedEvent.
     */
    void setExecutiveValue(String name, int color) {
        for (GraphTableExecutive e : executives) {
            e.onNamedEvent(name, color);
        }
    }

    /**
     * Reached from onBleReconnectFailed. It uses the title and subtitle stored by startConnection,
     * and only shows anything after showStartDialog has armed dialogPending.
     */
    public void onReconnectFailed() {
        if (dialogPending) {
            dialogPending = false;
            showDialog(BleFailedDialog.newInstance(pendingTitle, pendingSubtitle));
            pendingTitle = null;
            pendingSubtitle = null;
        }
    }

    /**
     * Re-attaches the current source to the service with the DDS record of an unknown sensor
     * (DdsRecordReceiver). After a remote source reconnects (ReconnectCompleteReceiver), its label
     * names the data file and the live source stays attached.
     */
    void trySwitchDataViaLabel(String label, DdsRecord record, boolean includeRaw) {
        if (label != null) {
            DataWorld.setFileName(label);
        } else {
            dataWorldService.reinitializeWithFlag(dataSource, includeRaw, record, this);
        }
        // Both paths, renaming the file or re-attaching with the record, end with an executive
        // update.
        updateExecutives();
    }

    /**
     * Replaces the source with a new one for the given sensor id. Ids that are in the sensor map
     * and not unsupported get a GW link source; all other ids get a dumb-sensor source. The
     * Bluetooth device and connected flag carry over, DataWorld is cleared, and the current view
     * is remembered in graphViewState for changeCollectionMode. Clearing sensorId at the end ends
     * the TRANSITIONING and headless states in getSensorState.
     */
    public void connectSensorId(int id, boolean strict) {
        bleSwitching = true;
        graphViewState = getViewState();
        LogSettings.log(LogCategory.BtaSwitch, null, "ERAC view state: " + graphViewState);
        DataWorld.clearAll();
        Sensor2 source;
        if (SensorMapLoader.hasSensor(id, strict) && !SensorMapLoader.isUnsupportedSensor(id, dataSource.isBleInterface(), strict)) {
            source = new Sensor2(this, SensorType.GW_LINK);
        } else {
            source = new Sensor2(this, SensorType.DUMB_SENSOR);
        }
        setHintState(source.isRemoteSource(), false);
        source.setSensorId(id);
        source.setBluetoothDevice(getDataSource().getBluetoothDevice());
        source.setConnected(getDataSource().isConnected());
        dataSource = source;
        source.setActive(true);
        dataWorldService.initialize(dataSource, this);
        sensorId = null;
    }

    /**
     * Starts over with a fresh source of the same sensor type bound to the new device, so the old
     * source's title and settings are not carried over, then restarts the service on it.
     */
    @Override
    public void reconnectDevice(BluetoothDevice reconnectDevice) {
        dataSource = new Sensor2(this, dataSource.getSensorType());
        dataSource.setBluetoothDevice(reconnectDevice);
        LogSettings.log(LogCategory.Recycle, "RECON", "restarting connection to " + reconnectDevice.getName());
        dataSource.setBluetoothDevice(reconnectDevice);
        dataWorldService.restart(dataSource);
    }

    /**
     * Before the service is bound, this only marks the source active, clears the battery level and
     * sets connectPending, without storing newSource. onCreate reaches that case because binding
     * happens in onResume. Once the service is bound, a reconnect in progress starts the source,
     * while any other switch restarts it. Bluetooth sources then show the connect dialog with the
     * device name and address.
     */
    public void switchDataSource(Sensor2 newSource) {
        setSensorActive(true);
        batteryLevel = null;
        if (dataWorldService == null) {
            connectPending = true;
        } else {
            dataSource = newSource;
            if (reconnecting) {
                dataWorldService.startSource(dataSource, this);
            } else {
                dataWorldService.restart(dataSource);
            }
            connectPending = false;
            updateActionBar();
            if (dataSource.usesBluetooth()) {
                showMeterMessage(dataSource.getBluetoothDevice().getName(), getDataSource().getBluetoothDevice().getAddress());
            }
        }
    }

    /**
     * Applies a display mode. NONE is never applied, and an unchanged mode is skipped unless reset
     * is true. With partial set, the old mode is pushed for Back. The old executive receives
     * onLoad, the new one spans from the old mode, and DataWorld records the mode. The table
     * executive's graph is active only in TABLE_GRAPH. Every container but the one mapped to the
     * new mode is hidden.
     */
    public void setViewState(DisplayMode newValue, boolean partial, boolean reset) {
        LogSettings.log(LogCategory.CalcColumns, null, "Setting view state to " + newValue.toString());
        DisplayMode orig = viewState;
        if ((reset || orig != newValue) && DisplayMode.NONE != newValue) {
            if (DisplayMode.NONE != orig && partial) {
                viewStack.push(orig);
            }
            GraphTableExecutive newState = findExecutive(newValue);
            if (DisplayMode.NONE != orig) {
                findExecutive(orig).onLoad();
            }
            viewState = newValue;
            DataWorld.setGraphMode(newValue);
            if (newValue.equals(DisplayMode.TABLE_GRAPH)) {
                ((GraphTableController) newState).setGraphInactive(false);
            } else {
                getTableExecutive().setGraphInactive(true);
            }
            newState.spanFor(orig);
            ViewGroup layout = (ViewGroup) findViewById(R.id.main_executive_layout);
            // Unboxes the map entry; every mode other than NONE has one from initExecutives.
            int activeId = layoutIds.get(newValue);
            for (Integer id : layoutIds.values()) {
                ((ViewGroup) layout.findViewById(id)).setVisibility(id.intValue() == activeId ? View.VISIBLE : View.GONE);
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * When unsaved data exists and the mode really changes, the arguments wait in the pending
     * fields while a save task runs, and handleDialogResult finishes the switch afterwards.
     * Otherwise the change is applied at once.
     */
    public void setCollectionMode(CollectionMode mode, ProbeMode probeMode, String name, String note) {
        boolean ewe = probeMode.equals(ProbeMode.MODE_EWE);
        if (DataWorld.hasDataToSave(false) && !mode.equals(DataWorld.getDataMode())) {
            pendingCollectionMode = mode;
            pendingModeEwe = ewe;
            pendingName = name;
            pendingNote = note;
            startTask(dataSource.getTitle(), ActionCode.CHANGE_COLLECTION_MODE);
            return;
        }
        changeCollectionMode(mode, ewe, name, note);
    }

    /**
     * Applies a collection mode and probe choice. A blank name becomes the event string, and a
     * null or empty note becomes empty. A new mode clears DataWorld, re-attaches the source, and
     * for non-time modes rebuilds the event columns in TABLE_GRAPH before broadcasting
     * collectionModeChanged. An event-mode probe change sets the unit mode. The view is then
     * chosen, and executives refresh. With nothing to update in event mode, only the event columns
     * are rewritten.
     */
    private synchronized void changeCollectionMode(CollectionMode mode, boolean ewe, String name, String note) {
        boolean eventModeChanged = true;
        if (TextUtils.isEmpty(name)) {
            name = getString(R.string.event);
        }
        if (TextUtils.isEmpty(note)) {
            note = "";
        }
        boolean modeChanged;
        boolean update;
        if (!mode.equals(DataWorld.getDataMode())) {
            modeChanged = true;
            update = true;
        } else {
            modeChanged = false;
            update = false;
        }
        // Trace for event mode: asking for EWE while the unit mode is SE or undefined keeps
        // eventModeChanged true and forces an update. Asking for the mode already set makes it
        // false. Non-event modes always reset the unit mode to undefined and never count as an
        // event-mode change.
        if (mode.equals(CollectionMode.MODE_EVENT)) {
            if (ewe) {
                if (DataWorld.getUnitMode().equals(ProbeMode.MODE_EWE)) {
                    eventModeChanged = false;
                }
                update |= eventModeChanged;
            } else {
                if (DataWorld.getUnitMode().equals(ProbeMode.MODE_SE)) {
                    eventModeChanged = false;
                }
                update |= eventModeChanged;
            }
        } else {
            DataWorld.setUnitMode(ProbeMode.MODE_UNDEF);
            eventModeChanged = false;
        }
        if (update) {
            if (modeChanged) {
                DataWorld.clearAll();
                DataWorld.setDataMode(mode);
                dataWorldService.reinitialize(getDataSource(), null, this);
                if (!mode.equals(CollectionMode.MODE_TIME)) {
                    DataWorld.removeTimeColumns(this);
                    DataWorld.updateEventColumns(this, name, note);
                    setViewState(DisplayMode.TABLE_GRAPH, false, true);
                }
                Intent changeCollectionMode = new Intent();
                changeCollectionMode.setAction("collectionModeChanged");
                LocalBroadcastManager.getInstance(this).sendBroadcast(changeCollectionMode);
            } else if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                DataWorld.updateEventColumns(this, name, note);
            }
            if (eventModeChanged) {
                DataWorld.setUnitMode(ewe ? ProbeMode.MODE_EWE : ProbeMode.MODE_SE);
                setViewState(DisplayMode.TABLE_GRAPH, false, false);
            }
            // A LabQuest stream in time mode picks its graph view from getGraphCount: 1, 2 or 3
            // map to GRAPH_1 to GRAPH_3, and anything else to GRAPH_1.
            if (getDataSource().getSensorType().equals(SensorType.LQSTREAM) && mode.equals(CollectionMode.MODE_TIME)) {
                switch (getGraphCount()) {
                    case 1:
                        setViewState(DisplayMode.GRAPH_1, false, true);
                        getGraphExecutive().spanFor(DisplayMode.GRAPH_1);
                        break;
                    case 2:
                        setViewState(DisplayMode.GRAPH_2, false, true);
                        getGraphExecutive().spanFor(DisplayMode.GRAPH_2);
                        break;
                    case 3:
                        setViewState(DisplayMode.GRAPH_3, false, true);
                        getGraphExecutive().spanFor(DisplayMode.GRAPH_3);
                        break;
                    default:
                        setViewState(DisplayMode.GRAPH_1, false, true);
                        getGraphExecutive().spanFor(DisplayMode.GRAPH_1);
                        break;
                }
            } else if (getViewState() != DisplayMode.GRAPH_1 && getViewState() != DisplayMode.NONE) {
                if (getViewState() == DisplayMode.TABLE_GRAPH) {
                    setViewState(DisplayMode.TABLE_GRAPH, false, true);
                    getGraphExecutive().spanFor(DisplayMode.TABLE_GRAPH);
                } else if (getViewState() == DisplayMode.GRAPH_2 || graphViewState == DisplayMode.NONE) {
                    setViewState(DisplayMode.GRAPH_2, false, true);
                    getGraphExecutive().spanFor(DisplayMode.GRAPH_2);
                }
            } else {
                setViewState(DisplayMode.GRAPH_1, false, true);
                getGraphExecutive().spanFor(DisplayMode.GRAPH_1);
            }
            refreshExecutives();
        } else if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
            DataWorld.updateEventColumns(this, name, note);
            refreshExecutives();
        }
    }

    /**
     * Sizes the curve-fit dialog from the current executive's trace count for the given view, so a
     * current executive must exist.
     */
    public void showGraphNote(GraphView view, String title) {
        showDialog(CurveFitDialog.newInstance(getCurrentExecutive().traceCount(view), title));
    }

    /**
     * Completes whatever the save task was started for. It first clears the pending flag and the
     * dirty flag, so methods called from here, such as onChangeUnits, take their direct path
     * instead of starting another save.
     */
    public void handleDialogResult(ActionCode result) {
        actionPending = false;
        setOptionsMenuDirty(false);
        switch (result) {
            case QUIT:
                quitToGraphicalAnalysis();
                break;
            case FILE_NEW:
                showDialog(NewSessionDialog.newInstance());
                break;
            case SENSOR_ID_CHANGED:
                // Needs sensorId to be non-null; connectSensorId then clears it.
                connectSensorId(sensorId.intValue(), true);
                break;
            case SENSOR_SET_CHANGED:
                // A pending LabQuest becomes a stream source with a fresh collection. Any other
                // source refreshes the bar and re-attaches to the service.
                if (getDataSource().isLabQuestPending()) {
                    getDataSource().setType(SensorType.LQSTREAM);
                    startCollection();
                    break;
                }
                updateActionBar();
                connectDataService();
                break;
            case BLE_RECONNECT:
                showBluetoothError(reconnectAddress);
                break;
            case LQS_RECONNECT:
                showPairingPrompt(reconnectAddress);
                break;
            case DISCONNECT:
                dataWorldService.goOffline();
                break;
            // Columns are re-announced and the source gets a new unique title before the stored
            // arguments are applied, so the new mode's data goes under a new name.
            case CHANGE_COLLECTION_MODE:
                refreshColumns();
                setDeviceName(SensorUtils.uniqueFileName(this, dataSource.getTitle()));
                changeCollectionMode(pendingCollectionMode, pendingModeEwe, pendingName, pendingNote);
                setOptionsMenuDirty(false);
                pendingCollectionMode = null;
                pendingModeEwe = false;
                pendingName = null;
                pendingNote = null;
                refreshExecutives();
                break;
            case CHANGE_UNITS:
                onChangeUnits();
                updateActionBar();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the source disconnected, then shows the detailed error with the message on the first
     * call and the shorter failure dialog afterwards. Both name the device and its address, so the
     * source must have a Bluetooth device.
     */
    public void showBluetoothError(String errorMessage) {
        dataSource.setDisconnected(true);
        String deviceName = getDataSource().getBluetoothDevice().getName();
        String sensorName = getDataSource().getBluetoothDevice().getAddress();
        showDialog(attemptCount >= 1 ? BleFailedDialog.newInstance(deviceName, sensorName) : SensorErrorDialogFragment.newInstance(deviceName, sensorName, errorMessage));
        attemptCount++;
    }

    @Override
    public void onBleReconnectFailed(String deviceName, String deviceAddress) {
        onReconnectFailed();
    }

    void setBigDataOk(boolean ok) {
        bigDataOk = ok;
    }

    /**
     * Only a false hint with changed data marks the menu dirty; a true hint just enables the graph
     * in DataWorld, whatever dataChanged says.
     */
    public void setHintState(boolean hintState, boolean dataChanged) {
        LogSettings.log(LogCategory.Regression, null, "setting on hint to " + hintState);
        if (!hintState && dataChanged) {
            setOptionsMenuDirty(true);
        }
        DataWorld.setGraphEnabled(hintState);
    }

    /**
     * Returns null for null input. Otherwise it copies into a typed array; System.arraycopy throws
     * ArrayStoreException if any element is not an NdefMessage.
     */
    public NdefMessage[] getNdefMessages(Parcelable[] rawMessages) {
        NdefMessage[] messages = null;
        if (rawMessages != null) {
            messages = new NdefMessage[rawMessages.length];
            System.arraycopy(rawMessages, 0, messages, 0, rawMessages.length);
        }
        return messages;
    }

    public void onReconnectCancelled() {
    }

    /**
     * Marks the source disconnected and offers the connection-lost dialog with the current device
     * plus the address to reconnect to.
     */
    public void showPairingPrompt(String reconnectAddress2) {
        dataSource.setDisconnected(true);
        showDialog(ConnectionLostDialog.newInstance(getDataSource().getBluetoothDevice().getName(), getDataSource().getBluetoothDevice().getAddress(), reconnectAddress2));
    }

    /**
     * Numbers ports from 1 in sorted column order, skipping columns that have no sensor. For
     * example, with columns A (sensor), B (none) and C (sensor), A goes to port 1 and C to port 2.
     */
    public void sendLqStreamSensors() {
        int port = 1;
        for (String id : DataWorld.getColumnIdsSorted()) {
            DataColumn2 col = DataWorld.getColumn(id);
            if (col != null && col.getSensor() != null) {
                getDataSource().putSensorId(port, col.getSensor());
                port++;
            }
        }
    }

    /**
     * Keeps a value for the row. Manual, pending LabQuest and headless sources in TABLE_GRAPH
     * always use the dialog, as do EWE mode and SE mode while not collecting. SE mode while
     * collecting fills the row directly: event columns with an empty cell get the 1-based row
     * number (row 6 gets "7"), and columns with a live value get that value. Any other mode leaves
     * the row untouched. The layout refreshes in every case.
     */
    public void promptForColumnName(String columnId, int rowid) {
        DataSet dataSet = DataWorld.getActiveDataSet();
        if ((getDataSource().isManualEntry() || getDataSource().isLabQuestPending() || getDataSource().isHeadless()) && getViewState().equals(DisplayMode.TABLE_GRAPH)) {
            getWindow().setSoftInputMode(32);
            showDialog(KeepValueDialog.newInstance(columnId, rowid));
        } else if (!DataWorld.getUnitMode().equals(ProbeMode.MODE_EWE) && (isCollecting() || !DataWorld.getUnitMode().equals(ProbeMode.MODE_SE))) {
            if (isCollecting() && DataWorld.getUnitMode().equals(ProbeMode.MODE_SE)) {
                for (String id : dataSet.copyColumnIds()) {
                    DataColumn2 col = DataWorld.getColumn(id);
                    if (col.isEventSource() || col.getLiveValue() == null) {
                        if (col.isEventSource()) {
                            if (col.getValueAt(rowid) == null) {
                                col.setText(this, rowid, String.valueOf(rowid + 1), false);
                                setOptionsMenuDirty(true);
                            }
                        }
                    } else {
                        col.setValue(this, rowid, col.getLiveValue(), false);
                        setOptionsMenuDirty(true);
                    }
                }
                // Scrolls to rowid + 1, one row past the row just filled.
                getTableExecutive().getTableView().scrollToRow(rowid + 1);
            }
        } else {
            getWindow().setSoftInputMode(32);
            showDialog(KeepValueDialog.newInstance(columnId, rowid));
        }
        updateViewLayout();
    }

    /**
     * switchDataSource passes the device name and address here, in that order.
     */
    public void showMeterMessage(String label, String errorMessage) {
        showDialog(SensorConnectDialog.newInstance(label, errorMessage));
    }

    public void setManualScaled(boolean manualScaled2) {
        manualScaled = manualScaled2;
    }

    /**
     * Resets every executive first. With unsaved changes and no save already running, it saves,
     * and the chosen code (QUIT if finishing, else DISCONNECT, else NONE) makes handleDialogResult
     * finish the job. Otherwise, a non-canned file is touched, then it quits or goes offline as
     * asked. onStop passes false for both, so stopping only saves or touches.
     */
    void finishOrDisconnect(boolean finishing, boolean disconnect) {
        for (GraphTableExecutive e : executives) {
            e.onReset();
        }
        if (isOptionsMenuDirty() && !actionPending) {
            startTask(dataSource.getTitle(), finishing ? ActionCode.QUIT : disconnect ? ActionCode.DISCONNECT : ActionCode.NONE);
        } else {
            if (!dataSource.isCannedFile()) {
                SensorUtils.touchFile(SensorUtils.getDataModelDir(this), dataSource.getTitle());
            }
            if (finishing) {
                quitToGraphicalAnalysis();
            } else if (disconnect) {
                dataWorldService.goOffline();
            }
        }
    }

    /**
     * Arms dialogPending so that a later reconnect failure can show its dialog.
     */
    @Override
    public void showStartDialog() {
        dialogPending = true;
        showDialog(BluetoothRestartDialog.newInstance());
    }

    /**
     * Renames the source and updates the bar, whose title is that name.
     */
    public void setDeviceName(String dataSetName) {
        dataSource.setTitle(dataSetName);
        updateActionBar();
    }

    /**
     * Shuts down any running reconnector first, stores the labels for a later failure dialog, then
     * starts a new reconnector and has it toggle Bluetooth.
     */
    public void startConnection(String bleAddress, String loggable) {
        if (!(reconnectTask == null || reconnectTask.cycleStopped)) {
            reconnectTask.shutdown();
        }
        pendingTitle = bleAddress;
        pendingSubtitle = loggable;
        this.reconnectTask = new BleReconnector(dataWorldService, null, loggable, this, this);
        reconnectTask.toggleBluetooth();
    }

    /**
     * Marking the menu dirty refreshes it at once; clearing the flag leaves the menu as it is
     * until the next refresh.
     */
    public void setOptionsMenuDirty(boolean refreshMenu) {
        optionsMenuDirty = refreshMenu;
        if (refreshMenu) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void refreshAfterCollection() {
        dismissOpenDialog();
        updateActionBar();
    }

    /**
     * Keyed by display name, so two sources with the same name share one entry.
     */
    public void saveSensorState(String state) {
        sensorStates.put(getDataSource().getDisplayName(), state);
    }

    /**
     * Marks the data dirty and forwards the firmware state text to every executive.
     */
    public void setFirmwareState(String firmwareState) {
        setOptionsMenuDirty(true);
        for (GraphTableExecutive e : executives) {
            e.onTextChanged(firmwareState);
        }
    }

    /**
     * Starts or stops a run. Starting in event mode over existing samples asks whether to append
     * or save. Stopping, or starting a source that is not live over samples, toggles collection
     * directly. Starting a live source over samples first snapshots the old data set through
     * notifyDataSetAdded. A built-in run saves and locks the orientation until onPause. Without a
     * bound service, only the bar updates.
     */
    void setCollectionActive(boolean active) {
        if (dataWorldService != null) {
            if (active && DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT) && DataWorld.getActiveDataSet().hasSamples()) {
                showDialog(AppendOrNewDialog.newInstance(getString(R.string.append_or_save_run)));
            } else if (!active || !isLiveSource()) {
                dataWorldService.setCollecting(active);
                if (isCollecting()) {
                    showExecutives();
                    // In event mode the table scrolls back to its first row, since rows are kept
                    // one by one from the top.
                    if (isTableGraphView() && DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                        getTableExecutive().getTableView().scrollToRow(0);
                    }
                    if (dataSource.isBuiltIn()) {
                        savedOrientation = getRequestedOrientation();
                        setRequestedOrientation(GraphUtils.getCurrentOrientation(this));
                        orientationLocked = true;
                    }
                    setHintState(true, true);
                }
            } else {
                notifyDataSetAdded(DataWorld.copyDataSet(this));
                dataWorldService.setCollecting(active);
                if (isCollecting()) {
                    showExecutives();
                    if (dataSource.isBuiltIn()) {
                        savedOrientation = getRequestedOrientation();
                        setRequestedOrientation(GraphUtils.getCurrentOrientation(this));
                        orientationLocked = true;
                    }
                    setHintState(true, true);
                }
            }
        }
        updateActionBar();
    }

    @Override
    public void onFinishUi() {
    }

    @Override
    public void onCollectionStop() {
    }

    @Override
    public void showPendingDialog() {
    }

    /**
     * Broadcasts the snapshot text locally under "DataSetAdded", the action dataSetAddedReceiver
     * listens for. It then refreshes the layout and calls each executive's onStart.
     */
    public void notifyDataSetAdded(String message) {
        Intent intent = new Intent();
        intent.setAction("DataSetAdded");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        updateViewLayout();
        for (GraphTableExecutive e : executives) {
            e.onStart();
        }
    }

    /**
     * With denied set, shows the splash panel with the location rationale, the permission buttons
     * and a settings shortcut, and hides the search text. Otherwise it reverses all of that. Views
     * missing from the layout are skipped, apart from the splash panel, which must exist.
     */
    @Override
    public void showLocationRationale(boolean denied) {
        if (denied) {
            ViewGroup splash = (ViewGroup) findViewById(R.id.splash_layout);
            splash.setVisibility(View.VISIBLE);
            splash.setOnClickListener(new NoOpClickListener(this));
            View rationale = findViewById(R.id.location_perm_rationale);
            if (rationale != null) {
                rationale.setVisibility(View.VISIBLE);
            }
            View buttonPanel = findViewById(R.id.permissions_button_panel);
            if (buttonPanel != null) {
                buttonPanel.setVisibility(View.VISIBLE);
            }
            View settingsButton = findViewById(R.id.launch_settings_button);
            if (settingsButton != null) {
                settingsButton.setOnClickListener(new LaunchSettingsClickListener(this));
            }
            View searching = findViewById(R.id.searching_for_wireless_sources);
            if (searching != null) {
                searching.setVisibility(View.GONE);
            }
        } else {
            ((ViewGroup) findViewById(R.id.splash_layout)).setVisibility(View.GONE);
            View rationale = findViewById(R.id.location_perm_rationale);
            if (rationale != null) {
                rationale.setVisibility(View.GONE);
            }
            View buttonPanel = findViewById(R.id.permissions_button_panel);
            if (buttonPanel != null) {
                buttonPanel.setVisibility(View.GONE);
            }
            View searching = findViewById(R.id.searching_for_wireless_sources);
            if (searching != null) {
                searching.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Trace: a save in progress with a sensorId gives TRANSITIONING. Without a sensorId, unsaved
     * data gives DIRTY_HEADLESS or DIRTY_ORIG_SENSOR depending on whether the source is headless,
     * and clean data gives the matching CLEAN state. With a sensorId and no save running, the
     * result is always a headless state, DIRTY or CLEAN by unsaved data.
     */
    public WorldState getSensorState() {
        return actionPending && sensorId != null ? WorldState.TRANSITIONING
                : sensorId == null
                ? DataWorld.hasDataToSave(false) ? getDataSource().isHeadless() ? WorldState.DIRTY_HEADLESS : WorldState.DIRTY_ORIG_SENSOR
                : dataSource.isHeadless() ? WorldState.CLEAN_HEADLESS : WorldState.CLEAN_ORIG_SENSOR
                : DataWorld.hasDataToSave(false) ? WorldState.DIRTY_HEADLESS : WorldState.CLEAN_HEADLESS;
    }

    /**
     * Deactivating also tells every executive it is inactive; activating changes only the source.
     */
    public void setSensorActive(boolean active) {
        getDataSource().setActive(active);
        if (!active) {
            setExecutivesActive(false);
        }
    }

    /**
     * Reads DataWorld rather than the viewState field, so it reflects the mode DataWorld holds
     * now.
     */
    public DisplayMode getViewState() {
        return DataWorld.getGraphMode();
    }

    public void notifyExecutivesColumn(String title) {
        for (GraphTableExecutive e : executives) {
            e.onTextEvent(title);
        }
        updateActionBar();
    }

    public boolean isTableGraphView() {
        return getViewState() == DisplayMode.TABLE_GRAPH;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * A file source replays stored data; nothing is live.
     */
    public boolean isReplaying() {
        return dataSource != null && dataSource.isFile();
    }

    /**
     * Table columns stretch to fill the width unless the table shares the screen with a graph.
     */
    public boolean shouldFillWidth() {
        return !isTableGraphView();
    }

    public boolean isSharing() {
        return sharing;
    }

    boolean isManualScaled() {
        return manualScaled;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    boolean isOptionsMenuDirty() {
        return optionsMenuDirty;
    }

    public Sensor2 getDataSource() {
        return dataSource;
    }

    /**
     * False until the service is bound.
     */
    public boolean isCollecting() {
        return this.dataWorldService != null && dataWorldService.isCollecting();
    }

    /**
     * Handles only the save picker's request code 66. A null result, as when the picker is
     * cancelled, writes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (66 != requestCode || resultData == null) {
            return;
        }
        DataWorld.saveFile(this, null, null, resultData);
    }

    /**
     * Back closes the options panel first, then pops a pushed view. Outside a progress display, it
     * quits directly for remote sources or when not collecting, and otherwise asks before
     * disconnecting. While progress shows, it clears the dirty flag and finishes normally.
     */
    @Override
    public void onBackPressed() {
        if (isDataCollectionOptionsVisible()) {
            hideDataCollectionOptions();
        } else if (!viewStack.isEmpty()) {
            setViewState(viewStack.pop(), false, true);
        } else if (!isProgressShowing()) {
            if (!isCollecting() || getDataSource().isRemoteSource()) {
                finishOrDisconnect(true, true);
            } else {
                showDialog(DisconnectDialogFragment.newInstance(null, true));
            }
        } else {
            setOptionsMenuDirty(false);
            super.onBackPressed();
        }
    }

    /**
     * An orientation change notifies the executives. A width change with the same orientation also
     * records the new width before notifying them. The action bar is rebuilt and refreshed on
     * every change, because setupActionBar inflates new button views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            for (GraphTableExecutive e : executives) {
                e.onConfigChanged(newConfig);
            }
        } else if (newConfig.screenWidthDp != screenWidthDp) {
            orientation = newConfig.orientation;
            screenWidthDp = newConfig.screenWidthDp;
            for (GraphTableExecutive e2 : executives) {
                e2.onConfigChanged(newConfig);
            }
        }
        setupActionBar();
        updateActionBar();
    }

    /**
     * The source comes from the intent: a VIEW action opens a file by title, with an optional
     * canned flag, and a parcelled source is used as is. For Bluetooth and LabQuest sources,
     * switchDataSource only marks connectPending at this point, since the service is bound later
     * in onResume. Saved state is read only when the intent carries neither. The service is
     * started so it outlives the bindings, and the executives are created before their views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        // detect dataSource
        if (intent != null) {
            if (TextUtils.equals(intent.getAction(), "android.intent.action.VIEW")) {
                String fileName = intent.getStringExtra("android.intent.extra.TITLE");
                dataSource = new Sensor2(fileName, intent.getBooleanExtra("CannedFile", false));
            } else if (intent.getParcelableExtra("selectedDataSource") != null) {
                dataSource = (Sensor2) intent.getParcelableExtra("selectedDataSource");
                if (dataSource.usesBluetooth()) {
                    switchDataSource(dataSource);
                } else if (dataSource.isLabQuest() || dataSource.isLabQuestPending()) {
                    switchDataSource(dataSource);
                }
            } else if (savedInstanceState != null) {
                dataSource = (Sensor2) savedInstanceState.getParcelable("selectedDataSource");
            }
        }

        orientation = getResources().getConfiguration().orientation;
        screenWidthDp = getResources().getConfiguration().screenWidthDp;
        setContentView(R.layout.gtm_main_activity);
        startService(new Intent(this, DataWorldService.class));
        initExecutives();
        for (GraphTableExecutive e : executives) {
            e.initViews();
        }
        ((ViewGroup) findViewById(R.id.main_executive_layout)).getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this));
        setupActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gtm_main_menu, menu);
        return true;
    }

    /**
     * Each executive is notified through its onCreate method before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        for (GraphTableExecutive e : executives) {
            e.onCreate();
        }
        super.onDestroy();
    }

    /**
     * While a progress display is showing, no item is handled here and everything goes to the
     * superclass. Every branch that matches an item consumes it, including the units item when the
     * source cannot change units.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (!isProgressShowing()) {
            int id = item.getItemId();
            if (id == R.id.action_test) {
                startActivity(new Intent(this, VSTSensorSetup.class));
                return true;
            } else if (id == R.id.action_verify_ble) {
                // While collecting, the blink notice is deferred to an idle handler; otherwise it
                // is toasted at once. The blink command is sent either way.
                if (isCollecting()) {
                    Looper.myQueue().addIdleHandler(new LedBlinkingIdleHandler(this));
                } else {
                    Toast.makeText(this, getString(R.string.led_is_blinking_check_device), Toast.LENGTH_LONG).show();
                }
                dataWorldService.blinkLed();
                consumed = true;
            } else if (id == R.id.action_reconnect) {
                reconnectSensor();
                consumed = true;
            } else if (id == R.id.action_disconnect) {
                if (!isCollecting() || getDataSource().isRemoteSource()) {
                    disconnectSensor();
                    consumed = true;
                } else {
                    showDialog(DisconnectDialogFragment.newInstance(null, false));
                    consumed = true;
                }
            } else if (id == R.id.action_details) {
                DeviceDetailsDialog dlg = DeviceDetailsDialog.newInstance();
                detailsShown = true;
                showDialog(dlg);
                updateActionBar();
                consumed = true;
            } else if (id == R.id.action_ble_battery) {
                if (isCollecting()) {
                    Looper.myQueue().addIdleHandler(new BatteryIdleHandler(this));
                    consumed = true;
                } else {
                    Toast.makeText(this, getString(R.string.ble_battery_remaining, new Object[]{batteryLevel}), Toast.LENGTH_LONG).show();
                    consumed = true;
                }
            } else if (id == R.id.action_change_units) {
                if (dataSource.canChangeUnits()) {
                    changeUnits();
                    consumed = true;
                } else {
                    consumed = true;
                }
            } else if (id == android.R.id.home) {
                if (!isCollecting() || getDataSource().isRemoteSource()) {
                    finishOrDisconnect(true, true);
                    consumed = true;
                } else {
                    showDialog(DisconnectDialogFragment.newInstance(null, true));
                    consumed = true;
                }
            } else if (id == R.id.action_save_experiment) {
                saveExperiment();
                consumed = true;
            } else if (id == R.id.action_choose_data_collection_options_view) {
                showDataCollectionOptions();
                consumed = true;
            } else if (id == R.id.action_views) {
                if (DataWorld.getActiveDataSet() != null) {
                    showDialog(ViewStateDialog.newInstance(DataWorld.getGraphMode(), !dataSource.isFile() && !dataSource.isManualEntry()));
                    consumed = true;
                } else {
                    Toast.makeText(this, getString(R.string.error_not_connected), Toast.LENGTH_LONG).show();
                    consumed = true;
                }
            } else if (id == R.id.action_help) {
                startActivity(new Intent(this, HelpBaseActivity.class));
                consumed = true;
            } else if (id == R.id.action_add_manual_column) {
                DataWorld.addManualColumn(this, null);
                setOptionsMenuDirty(true);
                refreshExecutives();
                consumed = true;
            } else if (id == R.id.action_share) {
                shareIfReady();
                consumed = true;
            } else if (id == R.id.action_bluetooth_help) {
                startActivity(new Intent(this, HelpGwActivity.class));
                consumed = true;
            } else if (id == R.id.action_zero_sensor_readings) {
                dataWorldService.zeroSensors();
                consumed = true;
            }
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Stops everything that runs while the screen shows: executives pause, the reconnector shuts
     * down, and all receivers from onResume are unregistered. Firmware state is stored for the
     * next onResume, the service binding is released, and any collection orientation lock is
     * undone.
     */
    @Override
    public void onPause() {
        paused = true;
        for (GraphTableExecutive e : executives) {
            e.onPause();
        }
        if (!(reconnectTask == null || reconnectTask.cycleStopped)) {
            reconnectTask.shutdown();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unitsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(columnDataReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataWorldSetupReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dataSetAddedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(metersReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(columnLiveReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleCollectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(collectionStoppedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(collectionStartedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fileNewReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sourceDisconnectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sourceConnectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(batteryReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nameChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firmwareReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorIdReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleDdsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorFoundReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(socketReceiver);
        // Once the service is connected, the firmware state is stored first, for onResume. The
        // binding made in onResume is always released.
        if (dataWorldService != null) {
            saveStringPreference("gw_firmware_update_state", dataWorldService.getUpgradeState().toString());
        }
        unbindService(dataWorldConnection);
        if (orientationLocked) {
            setRequestedOrientation(savedOrientation);
            orientationLocked = false;
        }
        super.onPause();
    }

    /**
     * While the options panel is visible, every item is hidden. Otherwise each item's visibility
     * follows the source kind and the connection. The BLE interface, LabQuest, BLE sensor and
     * plain sources each get their own set of items, then reconnect and disconnect, save, the
     * options view and zeroing are decided, and share shows when data exists and the view is not
     * the meter.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_test).setVisible(false);
        if (!isDataCollectionOptionsVisible()) {
            boolean event = DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);
            boolean anyManualColumns = false;
            for (DataColumn2 column : DataWorld.getAllColumns()) {
                if (column.isManual()) {
                    anyManualColumns = true;
                    break;
                }
            }
            // Manual columns can be added outside event mode for headless or manual-entry sources,
            // or once any manual column exists, and only in a table view.
            boolean showAddColumn = !event & ((getDataSource().isHeadless() || getDataSource().isManualEntry()) | anyManualColumns);
            DisplayMode state = DataWorld.getGraphMode();
            menu.findItem(R.id.action_add_manual_column).setVisible(showAddColumn && (state == DisplayMode.TABLE || state == DisplayMode.TABLE_GRAPH));
            menu.findItem(R.id.action_disconnect).setVisible(false);
            menu.findItem(R.id.action_reconnect).setVisible(false);
            if (dataSource != null && dataSource.isBleInterface()) {
                if (isSensorConnected()) {
                    menu.findItem(R.id.action_verify_ble).setVisible(bleDetailsEnabled);
                    menu.findItem(R.id.action_details).setVisible(bleDetailsEnabled);
                    menu.findItem(R.id.action_ble_battery).setVisible(batteryLevel != null);
                    if (batteryLevel != null) {
                        menu.findItem(R.id.action_ble_battery).getIcon().setLevel(batteryLevel.intValue());
                    }
                } else {
                    menu.findItem(R.id.action_verify_ble).setVisible(false);
                    menu.findItem(R.id.action_ble_battery).setVisible(false);
                    menu.findItem(R.id.action_details).setVisible(false);
                }
                menu.findItem(R.id.action_change_units).setVisible(dataSource.canChangeUnits());
                menu.findItem(R.id.action_share).setShowAsAction(1);
                menu.findItem(R.id.action_bluetooth_help).setVisible(true);
            } else if (dataSource != null && (dataSource.isLabQuest() || dataSource.isLabQuestPending())) {
                menu.findItem(R.id.action_verify_ble).setVisible(false);
                menu.findItem(R.id.action_details).setVisible(false);
                menu.findItem(R.id.action_ble_battery).setVisible(isSensorConnected());
                menu.findItem(R.id.action_disconnect).setVisible(isSensorConnected());
                menu.findItem(R.id.action_reconnect).setVisible(!isSensorConnected());
                menu.findItem(R.id.action_change_units).setVisible(false);
            } else if (dataSource != null && dataSource.isBleSensor()) {
                if (isSensorConnected()) {
                    menu.findItem(R.id.action_details).setVisible(bleDetailsEnabled);
                    menu.findItem(R.id.action_ble_battery).setVisible(batteryLevel != null);
                    if (batteryLevel != null) {
                        menu.findItem(R.id.action_ble_battery).getIcon().setLevel(batteryLevel.intValue());
                    }
                } else {
                    menu.findItem(R.id.action_ble_battery).setVisible(false);
                    menu.findItem(R.id.action_details).setVisible(false);
                }
                menu.findItem(R.id.action_share).setShowAsAction(1);
                menu.findItem(R.id.action_verify_ble).setVisible(false);
                menu.findItem(R.id.action_change_units).setVisible(false);
                menu.findItem(R.id.action_bluetooth_help).setVisible(true);
            } else {
                menu.findItem(R.id.action_details).setVisible(false);
                menu.findItem(R.id.action_ble_battery).setVisible(false);
                menu.findItem(R.id.action_verify_ble).setVisible(false);
                menu.findItem(R.id.action_change_units).setVisible(false);
                menu.findItem(R.id.action_bluetooth_help).setVisible(false);
            }
            if (dataSource != null && DataWorld.getSourceType() != null) {
                // For LabQuest and the isGwSensor types, a connection shows Disconnect and no
                // connection shows Reconnect. Other sources keep both hidden, as set above.
                if ((!isGwSensor(DataWorld.getSourceType()) && !dataSource.isLabQuest() && !dataSource.isLabQuestPending()) || !isSensorConnected()) {
                    if (isGwSensor(DataWorld.getSourceType()) || dataSource.isLabQuest() || dataSource.isLabQuestPending()) {
                        menu.findItem(R.id.action_reconnect).setVisible(true);
                        menu.findItem(R.id.action_disconnect).setVisible(false);
                    }
                } else {
                    menu.findItem(R.id.action_reconnect).setVisible(false);
                    menu.findItem(R.id.action_disconnect).setVisible(true);
                }
            }
            boolean fileExists = DataWorld.hasDataToSave(true);
            // Save appears only from API 19, when the application flags have bit 2 set, and when
            // data exists to save.
            boolean developerMode = (getApplicationInfo().flags & 2) != 0;
            if (Build.VERSION.SDK_INT >= 19 && developerMode) {
                menu.findItem(R.id.action_save_experiment).setVisible(fileExists);
            } else {
                menu.findItem(R.id.action_save_experiment).setVisible(false);
            }
            if (!isCollecting() && !getDataSource().isManualEntry() && !getDataSource().isFile() && !getDataSource().isLabQuestPending() && !getDataSource().isHeadless() && !getDataSource().isRemoteSource() && !getDataSource().isCannedFile()) {
                if (getDataSource().usesBluetooth() && isSensorConnected()) {
                    if (getDataSource().isHeadless() && SensorMapLoader.isUnsupportedSensor(getDataSource().getSensorId().intValue(), getDataSource().isAnalogInterface(), true)) {
                        menu.findItem(R.id.action_choose_data_collection_options_view).setVisible(false);
                    } else {
                        menu.findItem(R.id.action_choose_data_collection_options_view).setVisible(true);
                    }
                } else if (getDataSource().usesBluetooth() && getDataSource().isDisconnected()) {
                    menu.findItem(R.id.action_choose_data_collection_options_view).setVisible(false);
                } else {
                    menu.findItem(R.id.action_choose_data_collection_options_view).setVisible(true);
                }
            } else {
                menu.findItem(R.id.action_choose_data_collection_options_view).setVisible(false);
            }
            // Zeroing is offered only for an idle live source without a pending sensor id. An
            // analog interface needs an enabled sensor and a connection. A LabQuest needs at least
            // one enabled sensor in its map and a connection. Any other source leaves the item as
            // the menu resource defines it.
            if (!isCollecting() && !getDataSource().isManualEntry() && !getDataSource().isFile() && !getDataSource().isRemoteSource() && !getDataSource().isLabQuestPending() && !getDataSource().canChangeUnits() && !getDataSource().isHeadless() && !getDataSource().hasFixedZero() && !getDataSource().isPhMode()
                    && this.sensorId == null && !getDataSource().isBleSensor() && !getDataSource().isCannedFile()) {
                if (getDataSource().isAnalogInterface() && !SensorMapLoader.isEnabledSensor(getDataSource().getSensorId(), true, true)) {
                    menu.findItem(R.id.action_zero_sensor_readings).setVisible(false);
                } else if (getDataSource().isAnalogInterface()) {
                    menu.findItem(R.id.action_zero_sensor_readings).setVisible(isSensorConnected());
                }
                if (getDataSource().isLabQuest()) {
                    SensorId[] lqsensors = (SensorId[]) getDataSource().getSensorMap().values().toArray(new SensorId[getDataSource().getSensorMap().size()]);
                    if (lqsensors.length > 0) {
                        boolean zeroable = false;
                        for (SensorId l : lqsensors) {
                            if (SensorMapLoader.isEnabledSensor(l.autoId, false, l.analog)) {
                                zeroable = true;
                                break;
                            }
                        }
                        menu.findItem(R.id.action_zero_sensor_readings).setVisible(zeroable && isSensorConnected());
                    } else {
                        menu.findItem(R.id.action_zero_sensor_readings).setVisible(false);
                    }
                }
            } else {
                menu.findItem(R.id.action_zero_sensor_readings).setVisible(false);
            }
            menu.findItem(R.id.action_share).setVisible(fileExists && DisplayMode.METER_DIGITAL != state);
            return true;
        }
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return true;
    }

    /**
     * Acts only on the location request made while reconnecting. An empty or non-zero result shows
     * the rationale panel; a grant goes back into reconnectSensor.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == locationRequestCode && reconnecting) {
            if (grantResults.length <= 0 || grantResults[0] != 0) {
                showLocationRationale(true);
            } else {
                reconnectSensor();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The keys match those written in onSaveInstanceState. The view is reapplied with reset before
     * the source is restored, and valueOf needs the stored name to be a valid DisplayMode.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        setBigDataOk(state.getBoolean("bigDataOk", false));
        showEnableBluetooth = state.getBoolean("showEnableBluetooth", false);
        setViewState(DisplayMode.valueOf(state.getString("viewState")), false, true);
        setManualScaled(state.getBoolean("manualScaled", false));
        dataSource = (Sensor2) state.getParcelable("selectedDataSource");
        super.onRestoreInstanceState(state);
    }

    /**
     * Clears pause state and any stale pending action. With no source yet, an NFC launch can build
     * one from the tag, and any other launch finishes. The current view is then reapplied, columns
     * and executives refreshed, receivers registered and the service bound. The Bluetooth dialog,
     * the stored firmware state and a sensor refresh follow.
     */
    @Override
    public void onResume() {
        deviceModel = Build.MODEL;
        LogSettings.log(LogCategory.BleedingEdge, null, "model IS " + deviceModel);
        paused = false;
        actionPending = false;
        if (dataSource == null) {
            if (TextUtils.equals(getIntent().getAction(), "android.nfc.action.NDEF_DISCOVERED")) {
                if (getIntent().hasExtra("android.nfc.extra.NDEF_MESSAGES")) {
                    NdefMessage[] ndef = getNdefMessages(getIntent().getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES"));
                    for (int i = 0; i < ndef.length; i++) {
                        NdefMessage step = ndef[i];
                        if (step.getRecords() != null) {
                            NdefRecord[] records = step.getRecords();
                            for (int j = 0; j < records.length; j++) {
                                byte[] type = records[j].getType();
                                records[j].getTnf();
                                StringBuilder t = new StringBuilder();
                                for (byte b : type) {
                                    t.append(b).append(" ");
                                }
                                byte[] data = ByteBuffer.wrap(records[j].getPayload()).array();
                                // A payload of fewer than three bytes ends the activity, but the
                                // loop still goes on to the remaining records.
                                if (data.length < 3) {
                                    finish();
                                    continue;
                                }
                                // the first three payload bytes are skipped; the rest is the device address
                                char[] dataChar = new char[(data.length - 3)];
                                for (int k = 0; k < dataChar.length; k++) {
                                    dataChar[k] = (char) (data[k + 3] & 255);
                                }
                                String address = new String(dataChar);
                                // getRemoteDevice rejects a malformed address with
                                // IllegalArgumentException, and in that case the activity
                                // finishes.
                                try {
                                    dataSource = new Sensor2(this, SensorType.EMPTY_INTERFACE);
                                    BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                                    dataSource.setBluetoothDevice(remoteDevice);
                                } catch (IllegalArgumentException e) {
                                    finish();
                                }
                            }
                        }
                    }
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
        if (!SensorMapLoader.initialize(this)) {
            Log.w("VST", "couldn't load sensormap file");
        }
        setViewState(DataWorld.getGraphMode(), false, true);
        refreshColumns();
        for (GraphTableExecutive e : executives) {
            e.onResume();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(columnDataReceiver, new IntentFilter("columnDataChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataWorldSetupReceiver, new IntentFilter("dataWorldIsSetup"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("statusChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(metersReceiver, new IntentFilter("metersChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("StatusName"));
        LocalBroadcastManager.getInstance(this).registerReceiver(columnLiveReceiver, new IntentFilter("columnLiveReadoutChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bleCollectionReceiver, new IntentFilter("BleDeviceInternalCollectionStarted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(collectionStoppedReceiver, new IntentFilter("collectionStopped"));
        LocalBroadcastManager.getInstance(this).registerReceiver(collectionStartedReceiver, new IntentFilter("collectionStarted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fileNewReceiver, new IntentFilter("fileNew"));
        LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter("showProgress"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sourceDisconnectedReceiver, new IntentFilter("sourceDisconnected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sourceConnectedReceiver, new IntentFilter("sourceConnected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(batteryReceiver, new IntentFilter("batteryLevel"));
        LocalBroadcastManager.getInstance(this).registerReceiver(nameChangeReceiver, new IntentFilter("BleNameChange"));
        LocalBroadcastManager.getInstance(this).registerReceiver(firmwareReceiver, new IntentFilter("firmwareVersion"));
        LocalBroadcastManager.getInstance(this).registerReceiver(unitsReceiver, new IntentFilter("BroadcastUnitsChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorIdReceiver, new IntentFilter("sensorIdChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bleDdsReceiver, new IntentFilter("BleDdsRecordOverrideForUnknownSensor"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorFoundReceiver, new IntentFilter("NGIO_SENSOR_FOUND"));
        LocalBroadcastManager.getInstance(this).registerReceiver(socketReceiver, new IntentFilter("bluetoothSocketConnected"));
        bindService(new Intent(this, DataWorldService.class), this.dataWorldConnection, 1);
        this.showEnableBluetooth = dataSource != null && dataSource.usesBluetooth();
        // The Bluetooth-disabled prompt appears only for Bluetooth sources that have no unsaved
        // data, and only once, because showEnableBluetooth is cleared after it is shown.
        if (this.showEnableBluetooth && !isBluetoothEnabled() && !DataWorld.hasDataToSave(false)) {
            showDialog(BluetoothDisabledDialog.newInstance());
            this.showEnableBluetooth = false;
        }
        // The firmware state saved in onPause is read once and then cleared. Anything but the
        // not-upgrading state is passed to the open dialog, if there is one.
        if (!TextUtils.isEmpty(getStringPreference("gw_firmware_update_state"))) {
            String firmwareUpdateState = getStringPreference("gw_firmware_update_state");
            if (!TextUtils.equals(getStringPreference("gw_firmware_update_state"), UpgradeState.STATE_NOT_UPGRADING.toString())) {
                FirmwareUpdateDialog2 firmwareDialog = (FirmwareUpdateDialog2) getOpenDialog();
                if (firmwareDialog != null) {
                    firmwareDialog.onUpgradeStateChanged(firmwareUpdateState);
                }
            }
            saveStringPreference("gw_firmware_update_state", "");
        }
        if (isSensorConnected() && dataWorldService != null && (dataSource.isHeadless() || dataSource.isAnalogInterface())) {
            dataWorldService.refreshSensor();
        }
        super.onResume();
    }

    /**
     * Writes the keys that onRestoreInstanceState reads back. For a disconnected Bluetooth source,
     * the device address is saved as well.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bigDataOk", bigDataOk);
        outState.putBoolean("showEnableBluetooth", showEnableBluetooth);
        outState.putString("viewState", DataWorld.getGraphMode().toString());
        outState.putBoolean("manualScaled", isManualScaled());
        outState.putParcelable("selectedDataSource", dataSource);
        LogSettings.log(LogCategory.Events, null, "onSaveInstanceState");
        if (dataSource.usesBluetooth() && getDataSource().isDisconnected()) {
            outState.putString("ble_address", getDataSource().getBluetoothDevice().getAddress());
        }
    }

    /**
     * Shows the options panel, gives it a click listener and fills it through DataCollectionPanel.
     * The bar refresh then hides the collect buttons, and the menu refresh hides every item while
     * the panel is open.
     */
    public void showDataCollectionOptions() {
        ViewGroup dataCollectionOptionsLayout = (ViewGroup) findViewById(R.id.data_collection_options_layout);
        if (dataCollectionOptionsLayout != null) {
            dataCollectionOptionsLayout.setVisibility(View.VISIBLE);
            dataCollectionOptionsLayout.setOnClickListener(new EmptyClickListener(this));
            DataCollectionPanel.setup(dataCollectionOptionsLayout, this);
            updateActionBar();
        }
    }

    /**
     * Each stop either starts a save, when changes are unsaved, or touches the data file, without
     * quitting or disconnecting.
     */
    @Override
    public void onStop() {
        finishOrDisconnect(false, false);
        super.onStop();
    }

    /**
     * Requests a garbage collection on memory pressure only while in the foreground.
     */
    @Override
    public void onTrimMemory(int level) {
        if (!paused) {
            System.gc();
        }
        super.onTrimMemory(level);
    }

    /**
     * Online means ready to collect, which is stricter than the connected state below; the bar and
     * menu use both.
     */
    boolean isSensorReady() {
        return this.dataWorldService != null && dataWorldService.isOnline();
    }

    boolean isSensorConnected() {
        return this.dataWorldService != null && dataWorldService.isConnected();
    }

    public Long getCollectionTime() {
        return this.dataWorldService != null ? dataWorldService.getCollectionTime() : null;
    }

    /**
     * Any graph mode finds the same graph executive, and TABLE finds the controller that also
     * serves TABLE_GRAPH.
     */
    public GraphTableMeter getGraphExecutive() {
        return (GraphTableMeter) findExecutive(DisplayMode.GRAPH_1);
    }

    public GraphTableController getTableExecutive() {
        return (GraphTableController) findExecutive(DisplayMode.TABLE);
    }

    public GraphTableExecutive getCurrentExecutive() {
        return findExecutive(DataWorld.getGraphMode());
    }

    /**
     * Must run before any view change. It adds each executive class once and maps each mode other
     * than NONE to its container, which setViewState relies on when it unboxes the mapped id.
     */
    public void initExecutives() {
        executives.add(new TopMeterTablePresenter(this));
        executives.add(new GraphTableController(this));
        executives.add(new GraphTableMeter(this));
        layoutIds.put(DisplayMode.METER_DIGITAL, Integer.valueOf(R.id.main_meter_layout));
        layoutIds.put(DisplayMode.TABLE, Integer.valueOf(R.id.main_table_layout));
        layoutIds.put(DisplayMode.GRAPH_1, Integer.valueOf(R.id.main_graph_layout));
        layoutIds.put(DisplayMode.GRAPH_2, Integer.valueOf(R.id.main_graph_layout));
        layoutIds.put(DisplayMode.GRAPH_3, Integer.valueOf(R.id.main_graph_layout));
        layoutIds.put(DisplayMode.TABLE_GRAPH, Integer.valueOf(R.id.main_table_layout));
    }

    /**
     * Writes a half-size PNG of the current view to the thumbnails folder, named after the source
     * title; for example, an 800x600 capture is stored as 400x300. PNG ignores the quality value.
     * Out-of-memory and file errors are only logged, and the full-size capture is recycled in
     * every case.
     */
    public void saveThumbnail() {
        String sensorName = dataSource.getTitle();
        GraphTableExecutive tableExec = getCurrentExecutive();
        if (tableExec != null) {
            Bitmap b = tableExec.getThumbnail(GraphUtils.getThumbnailMode(DataWorld.getGraphMode()));
            if (b != null) {
                try {
                    Bitmap compressedBitmap = Bitmap.createScaledBitmap(b, b.getWidth() / 2, b.getHeight() / 2, true);
                    if (compressedBitmap != null) {
                        String path = SensorUtils.getThumbsDir(this) + "/" + sensorName;
                        File file = new File(path);
                        FileOutputStream fout = new FileOutputStream(file);
                        compressedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                        fout.close();
                        compressedBitmap.recycle();
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();
                    Log.e("GtmBaseActivityNew", "OOM in saveThumbnail ");
                    e.printStackTrace();
                } catch (FileNotFoundException e2) {
                    Log.e("GtmBaseActivityNew", "FileNotFound ");
                    e2.printStackTrace();
                } catch (IOException e3) {
                    Log.e("GtmBaseActivityNew", "IOException");
                    e3.printStackTrace();
                }
                b.recycle();
            }
        }
    }

    /**
     * Refreshes every executive, the same as refreshExecutives.
     */
    void notifyExecutivesClear() {
        for (GraphTableExecutive e : executives) {
            e.refresh();
        }
    }

    public void refreshExecutives() {
        for (GraphTableExecutive e : executives) {
            e.refresh();
        }
    }
}
