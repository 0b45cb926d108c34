/*
 * Shows the wireless sensors found by a scan as a list of rows, each with a type icon, the device
 * name and a detail line built from the latest reading or a stored sensor-type code. onResume
 * registers a local broadcast receiver for "gwt_device_discovered" and starts the scanner with a
 * 15-second repeating timer. When Bluetooth is off, it also shows a dialog and polls every second
 * for Bluetooth to come back. refreshSourceList rebuilds the whole list from sources, latestValues
 * and sensorTypes, the latter two keyed by device address. onPause stops the timers, the scanner
 * and the receiver and empties every collection, so each resume starts from nothing.
 */
package com.bratelix.android.graphicalanalysis;

import android.app.ActionBar;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.gtmlib.graphtablemeter.BluetoothDisabledDialog;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.gtmlib.help.HelpGwActivity;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.sensor.TickListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GwSourceSelectorActivity extends DialogHostActivity {
    static final Integer DEFAULT_SOURCE_LIMIT = 5;

    protected LayoutInflater inflater;

    /**
     * Latest reading per device address; refreshSourceList passes each source's entry to
     * addSourceRow, and the LinkedHashMap keeps insertion order.
     */
    final HashMap<String, Float> latestValues = new LinkedHashMap<String, Float>();
    /**
     * Raw list of Sensor2 objects; refreshSourceList casts it and draws one row per element in
     * list order, and an empty list brings the splash screen back.
     */
    final List sources = new ArrayList();

    final Set<BluetoothDevice> seenSources = new LinkedHashSet<BluetoothDevice>();
    final Set<BluetoothDevice> discoveredSources = new LinkedHashSet<BluetoothDevice>();
    BleScanner scanner;
    Sensor2 source = null;

    final HashMap<BluetoothDevice, Integer> deviceInfoByAddress = new LinkedHashMap<BluetoothDevice, Integer>();

    /**
     * Fires every 15000 ms once startScan attaches scanCallback and starts it; onPause stops it.
     */
    final RepeatingTimer scanTimer = new RepeatingTimer(15000L, false);

    /**
     * Exists only after a resume that found Bluetooth off; onPause stops it and sets it back to
     * null, so a later resume creates a fresh one.
     */
    private RepeatingTimer bleEnableRetryTimer = null;

    Set<String> selectedSources = new LinkedHashSet<String>();
    Set<String> extraSources = new LinkedHashSet<String>();
    Set<String> visibleSources = new LinkedHashSet<String>();
    Set<String> sourceSet = new LinkedHashSet<String>();
    Set<String> discoveredDevices = new LinkedHashSet<String>();

    private final TickListener scanCallback = new ScanResultsCallback(this);

    void logBle(String tag, Object o)
    {
        LogSettings.log(LogCategory.Ble, tag, o);
    }

    /**
     * Registered with LocalBroadcastManager in onResume and unregistered in onPause, so it only
     * hears in-app broadcasts while the activity is in the foreground.
     */
    final BroadcastReceiver discoveryReceiver = new GwDeviceScanReceiver(this);

    /**
     * Builds one row for a source and appends it to parent. Dumb and GwLink sources use the layout
     * without a circle. The icon, the name area and the title each get their own listener bound to
     * the same source. The detail line shows a unit-converted value, a sensor name, a generic
     * unknown-sensor label or nothing, tried in that order below.
     */
    private void addSourceRow(ViewGroup parent, Sensor2 source, Float latestTemp) {
        ViewGroup row;
        if (source.isSensorTypeDumb() || source.isGwLink()) {
            row = (ViewGroup) inflater.inflate(R.layout.ble_source_row_no_circle, null);
        } else {
            row = (ViewGroup) inflater.inflate(R.layout.ble_source_row, null);
        }

        ImageView imageView = (ImageView) row.findViewById(R.id.ble_src_type_icon);
        if (source.isHrm()) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hrmglyph));
        } else if (source.isGwt()) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.celsiusglyph));
        } else if (source.isGweaMv()) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mvglyph));
        } else if (source.isGwea()) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.phglyph));
        } else if (source.isSensorTypeDumb() || source.isGwLink()) {
            imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gwlglyph));
        }
        imageView.setOnClickListener(new SourceItemClickListener(this, source));
        row.findViewById(R.id.ble_name_layout).setOnClickListener(new SourceRowClickListener(this, source));
        TextView nameView = (TextView) row.findViewById(R.id.ble_src_title);
        nameView.setOnClickListener(new SourceButtonClickListener(this, source));
        nameView.setText(source.getDevice().getName());
        TextView detailView = (TextView) row.findViewById(R.id.ble_src_row_detail);
        float latestValue = latestTemp;
        // A reading equal to this sentinel counts as absent, so the value branches are skipped and
        // the row falls through to the sensor-type text.
        float invalidValue = SensorConstants.INVALID_VALUE.floatValue();

        String units = null;

        Float value2 = latestTemp;

        // Heart-rate sources and sources with no stored reading get no detail line at all.
        if ((!source.isHrm()) && (latestTemp != null)) {
            // Temperature readings arrive in Celsius and are converted to the user's chosen units;
            // value2 keeps the raw value for every other type.
            if (source.isGwt()) {
                units = DataWorld.getUnitsName(this);
                value2 = GraphUtils.convertValue(this, Double.valueOf(latestTemp.doubleValue()),
                        getString(R.string.celsius_units), units).floatValue();
            } else if (source.isGweaMv()) {
                units = getString(R.string.millivolts_units);
            } else if (source.isGwea()) {
                units = getString(R.string.ph_quantity);
            } else if (source.isSensorTypeDumb()) {
                units = "";
            }

            // -1 marks an address with no stored sensor-type code; otherwise the stored code
            // drives the name lookups below.
            int mfr = -1;
            if (sensorTypes.containsKey(source.getDevice().getAddress())) {
                mfr = (Integer) sensorTypes.get(source.getDevice().getAddress());
            }

            // pH readings show two decimals: 7.0 becomes "7.00", and because of the "#" a value of
            // 0.5 becomes ".50".
            if ((source.isGwea()) && (!source.isGweaMv()) && (invalidValue != latestValue)) {
                DecimalFormat format = new DecimalFormat("#.00");
                detailView.setText(getString(R.string.num_space_units,
                        units,
                        String.valueOf(format.format(value2))));
                detailView.setVisibility(View.VISIBLE);
            } else if ( (invalidValue != latestValue) && (source.isGwea() || source.isGwt()) ) {
                detailView.setText(getString(R.string.num_space_units,
                        String.valueOf(value2.intValue()),
                        units));
                detailView.setVisibility(View.VISIBLE);
            } else if ((-1 != mfr) && (SensorMapLoader.getSensorName(this, mfr, true) != null)) {
                String sensorString = SensorMapLoader.getSensorName(this, mfr, true);

                if (sensorString != null) {
                    detailView.setText(sensorString);
                    detailView.setVisibility(View.VISIBLE);
                } else {
                    String unknownSensor = getString(R.string.unknown_sensor);
                    if (unknownSensor != null) {
                        detailView.setText(unknownSensor);
                        detailView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (sensorTypes.containsKey(source.getDevice().getAddress()) &&
                    ( (Integer) sensorTypes.get(source.getDevice().getAddress()) > 0) &&
                    ((Integer) sensorTypes.get(source.getDevice().getAddress()) < 256)) {
                String unknownSensor = getString(R.string.unknown_sensor);
                if (unknownSensor != null) {
                    detailView.setText(unknownSensor);
                    detailView.setVisibility(View.VISIBLE);
                }
            } else {
                // Only rows with a stored type code are hidden here; otherwise the detail view
                // keeps the visibility it has in the inflated layout.
                if (sensorTypes.containsKey(source.getDevice().getAddress())) {
                    detailView.setVisibility(View.GONE);
                }
            }
        } else {
            detailView.setVisibility(View.GONE);
        }
        parent.addView(row);
    } // end addSourceRow

    /**
     * Hands the Bluetooth-disabled flag to the scanner, then attaches scanCallback and starts the
     * 15-second timer.
     */
    void startScan(boolean isBtDisabled) {
        scanner.scheduleScan(isBtDisabled);
        LogSettings.log(LogCategory.Events, null, "checking perms and starting scan");

        scanTimer.setListener(scanCallback);
        scanTimer.start();
    }

    final Sensor2 getSource() {
        return source;
    }

    private void enableHomeButton() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Rebuilds from scratch on each call. All rows are removed, the splash is hidden and one row
     * per source is added with its latest value. With no sources, the splash is shown again if it
     * is currently hidden.
     */
    final void refreshSourceList() {

        LinearLayout deckView = (LinearLayout) findViewById(R.id.gw_source_list_layout);
        deckView.removeAllViews();
        if (sources.size() > 0) {
            hideSplash();
            for (Sensor2 source : (List<Sensor2>) sources) {
                addSourceRow(deckView, source, (Float) latestValues.get(source.getDevice().getAddress()));
            }
        } else {
            if (isSplashHidden()) {
                showSplash();
            }
        }
    } // end refreshSourcelist

    /**
     * Sensor-type code per device address, read by addSourceRow to pick a sensor name or the
     * unknown-sensor label.
     */
    HashMap<String, Integer> sensorTypes = new LinkedHashMap<String, Integer>();

    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        return ((null != bluetoothAdapter) && bluetoothAdapter.isEnabled());
    }

    /**
     * A missing splash layout counts as not hidden, which keeps showSplash from touching a null
     * view.
     */
    public boolean isSplashHidden()
    {
        ViewGroup splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
        return ((null != splashLayout) && (View.VISIBLE != splashLayout.getVisibility()));
    }

    public void showSplash()
    {
        ViewGroup splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
        if (isSplashHidden()) {
            splashLayout.setVisibility(View.VISIBLE);
            // Setting a click listener makes the splash view clickable, so taps land on it rather
            // than on the list beneath.
            splashLayout.setOnClickListener(new NoOpClickListener2(this));
        }
    }

    public void hideSplash()
    {
        LogSettings.log(LogCategory.HotSwap, null, "hiding splash screen");
        ViewGroup splashLayout = (ViewGroup) findViewById(R.id.splash_layout);
        if (null != splashLayout) {
            splashLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gwt_source_selector_activity);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Created once per activity instance; startScan uses it without a null check, so onCreate
        // must have run before any scan starts.
        scanner = createStorageHandle();

        View launchSettings = findViewById(R.id.launch_settings_button);
        if (null != launchSettings) {
            launchSettings.setOnClickListener(new LaunchSettingsClickListener(this));
        }
        enableHomeButton();
    }



    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gw_src_selector_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean result = true;

        // The help item opens the help screen; every other item, including the home-as-up button
        // enabled earlier, goes to the superclass.
        if (id == R.id.action_bluetooth_help) {
            startActivity(new Intent(this, HelpGwActivity.class));
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        // The timers, the scanner and the receiver are stopped before the collections are emptied
        // and DataWorld is cleared.
        LogSettings.log(LogCategory.BleedingEdge, null, "PAUSEEEEE");
        scanTimer.stop();
        if (null != bleEnableRetryTimer) {
            bleEnableRetryTimer.stop();
            bleEnableRetryTimer = null;
        }
        if (scanner != null) {
            scanner.stopIfScanning();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(discoveryReceiver);
        deviceInfoByAddress.clear();
        sources.clear();
        discoveredSources.clear();
        seenSources.clear();
        sources.clear();
        latestValues.clear();
        selectedSources.clear();
        visibleSources.clear();
        sourceSet.clear();
        extraSources.clear();
        discoveredDevices.clear();
        sensorTypes.clear();
        DataWorld.clearAll();
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem helpItem = menu.findItem(R.id.action_bluetooth_help);

        helpItem.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        enableHomeButton();


        // Devices with Bluetooth LE get the splash while scanning. Others get an info message in
        // place of the list, and LinkMovementMethod makes the message's links tappable.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showSplash();
        } else {
            LinearLayout deckView = (LinearLayout) findViewById(R.id.source_list_layout);
            ViewGroup tempView = (ViewGroup) inflater.inflate(R.layout.ble_info_textview, null);
            deckView.removeAllViews();
            deckView.addView(tempView);
            TextView textView = (TextView) tempView.findViewById(R.id.ble_message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(discoveryReceiver,
                new IntentFilter("gwt_device_discovered"));

        // With Bluetooth off, the list is emptied, the dialog is shown and the scan is started as
        // Bluetooth-disabled. A 1000 ms timer then polls once per second for Bluetooth coming back on.
        if (!isBluetoothEnabled()) {
            sources.clear();
            refreshSourceList();

            showDialog(BluetoothDisabledDialog.newInstance());
            startScan(true);

            // Keep looking for whether the user has turned bluetooth back on.
            bleEnableRetryTimer = new RepeatingTimer(1000, false);
            bleEnableRetryTimer.setListener(new BleEnableRetryCallback(this, bleEnableRetryTimer));
            bleEnableRetryTimer.start();
        } else {
            // With Bluetooth on, the scan starts with the disabled flag false and no retry timer
            // is created.
            startScan(false);
        }
    }
}
