/*
 * Shows a dialog that cannot be cancelled by the back key or outside taps, lists nearby Bluetooth
 * sensors, and connects the activity's data source to the device the user taps. onCreateDialog
 * registers the discovery receivers, picks a sensor type code and starts scanTimer. On each tick
 * ScanCycleListener folds the devices DiscoveryReceiver collected into knownDevices, ages missing
 * ones in stalenessCounts, rebuilds foundDevices, redraws the rows through refreshDeviceList and
 * calls startScan for the next round. A row tap sets the device on the data source and calls
 * connectSource, which either switches at once or cancels discovery and waits for the
 * discovery-finished broadcast to call finishConnect. onDismiss stops the timer, unregisters the
 * receivers and clears most device state.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.TickListener;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.graphicalanalysis.LaunchSettingsClickListener;
import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Fields are package-private so the listener and receiver classes in this package read and change
 * them directly through their owner reference.
 */
public class BleSourceDialogFragment extends GtmDialogFragment {

    /**
     * Null when updateSensorType finds no mapping for the source type; then no scanController is
     * created and startScan uses classic Bluetooth discovery instead.
     */
    String sensorTypeCode = null;

    GtmBaseActivity activity;

    BluetoothAdapter bluetoothAdapter;

    Sensor2  connectedSource = null;


    ViewGroup rootView;

    private boolean permissionRequested = false;

    /**
     * Latest reading per device address; a missing entry gives addDeviceRow a null reading, which
     * hides the row's detail line.
     */
    final HashMap<String, Float> readings = new LinkedHashMap<String, Float>();

    /**
     * Devices shown as rows, rebuilt from knownDevices on every tick; only devices whose address
     * is in one of the type sets below are kept.
     */
    final List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();

    /**
     * Every device seen in any round since the dialog opened; entries are added each tick and
     * removed only in onDismiss, so a device that stops appearing stays listed and is aged through
     * stalenessCounts.
     */
    final Set<BluetoothDevice> knownDevices = new LinkedHashSet<BluetoothDevice>();

    /**
     * Buffer filled by DiscoveryReceiver between ticks and emptied at the end of each tick, so it
     * holds only what the last discovery round reported.
     */
    final Set<BluetoothDevice> latestScanDevices = new LinkedHashSet<BluetoothDevice>();

    // number of consecutive scans each known device has been missing from
    final HashMap<BluetoothDevice, Integer> stalenessCounts = new LinkedHashMap<BluetoothDevice, Integer>();
    static final Integer STALE_SCAN_LIMIT = 5;    // number of scan cycles after which a device counts as stale

    private BleScanner scanController = null;

    /**
     * Drives ScanCycleListener; started at the end of onCreateDialog and stopped first thing in
     * onDismiss.
     */
    private final RepeatingTimer scanTimer = new RepeatingTimer(2500L, false);

    /**
     * These address sets classify a device for filtering, icon choice and detail text; a device in
     * none of them gets no row.
     */
    Set<String> hrmDevices = new LinkedHashSet<String>();

    Set<String> celsiusDevices = new LinkedHashSet<String>();

    Set<String> millivoltDevices = new LinkedHashSet<String>();

    Set<String> phDevices = new LinkedHashSet<String>();

    Set<String> gwlDevices = new LinkedHashSet<String>();

    /**
     * Addresses of devices whose name starts with LabQuest Stream, added by DiscoveryReceiver.
     */
    Set<String> streamDevices = new LinkedHashSet<String>();

    /**
     * Reused within a tick: first as a scratch list of devices that reappeared, then as the
     * devices missing for STALE_SCAN_LIMIT or more ticks, which addDeviceRow draws with a gray
     * title.
     */
    ArrayList<BluetoothDevice> staleDevices = new ArrayList<BluetoothDevice>();

    /**
     * Numeric device id per address; addDeviceRow uses it to split the gwl set into two kinds of
     * rows and to look up a sensor name.
     */
    HashMap<String, Integer> deviceIds = new LinkedHashMap<String, Integer>();


    private final TickListener scanListener = new ScanCycleListener(BleSourceDialogFragment.this);;

    private final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver(BleSourceDialogFragment.this);

     // device reconnect logic
    Sensor2 pendingSource = null;

    /**
     * Listens on the local broadcast gwt_device_discovered; registered in onCreateDialog and
     * unregistered in onDismiss.
     */
    final BroadcastReceiver gwtDiscoveredReceiver = new HelperDeviceReceiver(this);


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (GtmBaseActivity) this.getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = (ViewGroup)inflater.inflate(R.layout.gwt_source_selector_activity, null);
        builder.setView(rootView);

        builder.setTitle(activity.getString(R.string.connect));

        builder.setNegativeButton(getString(R.string.cancel), new CancelClickListener(BleSourceDialogFragment.this));

        final Dialog result = builder.create();
        // Both calls are needed: one blocks outside taps on the dialog, the other makes the
        // fragment's dialog ignore the back key, so it closes through its buttons or code.
        result.setCanceledOnTouchOutside(false);

        setCancelable(false);

        // showSplash is called only when the device reports Bluetooth LE support.
        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showSplash();
        }

        // Register the BroadcastReceiver
        final IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDismiss removes both registrations.
        getActivity().registerReceiver(discoveryReceiver, foundFilter);
        final IntentFilter doneFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(discoveryReceiver, doneFilter);
        LocalBroadcastManager.getInstance(activity).registerReceiver(gwtDiscoveredReceiver, new IntentFilter("gwt_device_discovered"));

        updateSensorType();

        // updateSensorType must run first because it sets sensorTypeCode; with a mapped type,
        // scanning goes through the activity's scanner and classic discovery is not started.
        if (sensorTypeCode != null) {
            scanController = activity.createStorageHandle();

            scanController.scheduleScan(false);
        }



        rootView.findViewById(R.id.launch_settings_button).setOnClickListener(new LaunchSettingsClickListener(BleSourceDialogFragment.this));

        final BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter must be set before the timer starts, because the first tick's startScan may
        // use it.
        bluetoothAdapter = manager.getAdapter();

        scanTimer.setListener(scanListener);
        scanTimer.start();

        return result;
    }

    /**
     * Logs under LogCategory.Ble; the listener and receiver classes call it through their owner
     * reference.
     */
    final void logBle(String tag, Object message) {
        LogSettings.log(LogCategory.Ble, tag, message);
    }

    /**
     * Factory with an empty arguments bundle; the dialog reads no arguments and takes its sensor
     * type from DataWorld.
     */
    public static BleSourceDialogFragment newInstance() {
        BleSourceDialogFragment result = new BleSourceDialogFragment();

        final Bundle args = new Bundle();
        result.setArguments(args);

        return result;
    }

    /**
     * Read by ScanCycleListener; while the returned source reports connected, the tick adds no
     * device to foundDevices.
     */
    final Sensor2 getConnectedSource() {
        return connectedSource;
    }

    /**
     * Returns true only when coarse location is granted, which classic discovery needs on newer
     * Android releases to report devices. The system request is made at most once per fragment
     * instance; every call without the grant shows the rationale and returns false.
     */
    private boolean checkLocationPermission() {
        boolean result;

        if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.activity.showLocationRationale(true);

            if (!permissionRequested) {
                ActivityCompat.requestPermissions(this.activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, this.activity.locationRequestCode);

                permissionRequested = true;
            }

            result = false;
        } else {
            activity.showLocationRationale(false);
            result = true;
        }

        return result;
    }


    /**
     * Called at the end of every tick. With a scanController it only stops that scanner; otherwise
     * it restarts classic discovery, or dismisses the dialog when location permission is missing,
     * which happens even on the call that first requests it.
     */
    final void startScan() {
        if (scanController != null) {
            scanController.stopScan();
        } else  if (checkLocationPermission()) {
            // Cancelling first lets startDiscovery begin a fresh round; a cancel also makes the
            // platform send ACTION_DISCOVERY_FINISHED, which DiscoveryReceiver answers by
            // finishing any pending connection.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }


            logBle("ICHABOD", "starting discovery");
            bluetoothAdapter.startDiscovery();
        } else {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stopping the timer first keeps any further tick from calling refreshDeviceList or
        // startScan after teardown.
        scanTimer.stop();

        if (scanController != null) {
            scanController.stopIfScanning();
        }

        scanController = null;

        // Pairs with the registrations in onCreateDialog; unregistering a receiver that is not
        // registered throws, so the two places must stay in step.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(gwtDiscoveredReceiver);
        getActivity().unregisterReceiver(discoveryReceiver);


        // Clears the shared state so a dialog shown again starts with empty lists and no staleness
        // history.
        stalenessCounts.clear();
        foundDevices.clear();
        latestScanDevices.clear();
        knownDevices.clear();
        foundDevices.clear();
        readings.clear();
        hrmDevices.clear();
        millivoltDevices.clear();
        phDevices.clear();
        celsiusDevices.clear();
        gwlDevices.clear();
        deviceIds.clear();
        streamDevices.clear();
        super.onDismiss(dialog);
    }
    /**
     * Maps the DataWorld source type to the code that decides whether a scanController is created;
     * GW_LINK and DUMB_SENSOR share one label, and any unlisted type gives null.
     */
    private void updateSensorType() {
        final SensorType sensorType = DataWorld.getSourceType();

        if (sensorType.equals(SensorType.GWEA_PH)) {
            sensorTypeCode = SensorConstants.PH_MODE_LABEL;
        } else if (sensorType.equals(SensorType.GWEA_MV)) {
            sensorTypeCode = SensorConstants.MV_MODE_LABEL;
        } else if (sensorType.equals(SensorType.GWT)) {
            sensorTypeCode = "GWTEMP";
        } else if (sensorType.equals(SensorType.HRM)) {
            sensorTypeCode = "006b";
        } else if (sensorType.equals(SensorType.GW_LINK)) {
            sensorTypeCode = SensorConstants.GW_LINK_NO_SENSOR_LABEL;
        }  else if (sensorType.equals(SensorType.DUMB_SENSOR)) {
            sensorTypeCode = SensorConstants.GW_LINK_NO_SENSOR_LABEL;
        } else {
            sensorTypeCode = null;
        }
    }


    /**
     * Rebuilds every row from foundDevices, passing each device's reading by address. With no
     * devices it brings back the splash, but only if the splash layout exists and is hidden.
     */
    final void refreshDeviceList() {
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.gw_source_list_layout);

        layout.removeAllViews();

        if (foundDevices.size() > 0) {
            hideSplash();

            for (final BluetoothDevice device : foundDevices) {
                addDeviceRow(layout, device, readings.get(device.getAddress()));
            }
        } else {
            if (isSplashHidden()) {
                showSplash();
            }
        }
    }


    /**
     * With a scanController the activity switches at once to its current data source, which the
     * row click has just given the chosen device, and the dialog stays open. Otherwise the source
     * is parked in pendingSource and discovery is cancelled; the resulting discovery-finished
     * broadcast makes DiscoveryReceiver call finishConnect, so the switch happens only after
     * discovery has stopped.
     */
    final void connectSource(final Sensor2 source) {
        if (scanController != null) {
            activity.switchDataSource(activity.getDataSource());
        } else {
            pendingSource = source;

            bluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Completes a deferred connectSource: switches to the parked source, clears it so later
     * discovery-finished broadcasts do nothing, then closes the dialog.
     */
    final void finishConnect() {
        activity.switchDataSource(pendingSource);

        pendingSource = null;

        dismiss();
    }

    /**
     * Does nothing when the layout is absent or already visible, since isSplashHidden returns
     * false in both cases.
     */
    public void showSplash() {
        final ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.splash_layout);

        if (isSplashHidden()) {
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new SplashClickListener(BleSourceDialogFragment.this));
        }
    }

    // true when the splash layout exists but is not currently shown
    public boolean isSplashHidden() {
        final ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.splash_layout);
        return layout != null && layout.getVisibility() != View.VISIBLE;
    }

    /**
     * Null-safe so a layout without a splash view can still show the list.
     */
    public void hideSplash() {
        final ViewGroup layout = (ViewGroup) rootView.findViewById(R.id.splash_layout);

        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }


    /**
     * Builds one row for device and adds it to layout. Flags from the address sets and deviceIds
     * choose the row layout, icon and detail text.
     */
    private void addDeviceRow(final ViewGroup layout, final BluetoothDevice device, Float temp) {
        final Sensor2 _source = activity.getDataSource();
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final boolean wasConnected = streamDevices.contains(device.getAddress());

        final boolean wasConnectedToGWL = gwlDevices.contains(device.getAddress())
                && deviceIds.containsKey(device.getAddress()) && deviceIds.get(device.getAddress())!=Integer.valueOf(323);

        final boolean wasConnectedToGWPH = phDevices.contains(device.getAddress());
        final boolean wasConnectedToGWMV = millivoltDevices.contains(device.getAddress());
        final boolean wasConnectedToGWTemp = celsiusDevices.contains(device.getAddress());
        final boolean wasConnectedToHRMSensor = hrmDevices.contains(device.getAddress());
        final boolean wasConnectedToGA = gwlDevices.contains(device.getAddress())
                && deviceIds.containsKey(device.getAddress()) && deviceIds.get(device.getAddress())== Integer.valueOf(323);




        final ViewGroup row;

        // GWL, GA and stream devices use the row variant without the circle; all others use the
        // standard row.
        if ((wasConnectedToGWL || wasConnectedToGA) || wasConnected) {
            row  = (ViewGroup) inflater.inflate(R.layout.ble_source_row_no_circle, null);
        } else {
            row = (ViewGroup) inflater.inflate(R.layout.ble_source_row, null);
        }

        final ImageView icon = (ImageView) row.findViewById(R.id.ble_src_type_icon);

        // The order decides the icon when an address is in several sets: heart rate, temperature,
        // millivolt, pH, gwl, then stream; with no flag the inflated default icon stays.
        if (wasConnectedToHRMSensor) {
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.hrmglyph));
        } else if (wasConnectedToGWTemp) {
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.celsiusglyph));
        } else if (wasConnectedToGWMV) {
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mvglyph));
        } else if (wasConnectedToGWPH) {
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.phglyph));
        } else if (wasConnectedToGWL || wasConnectedToGA) {
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.gwlglyph));
        }  else if (wasConnected) {
            icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.stream));
        }

        // Icon, name area and title each get a listener with the same effect, so a tap on any of
        // them starts the connection.
        icon.setOnClickListener(new DeviceIconClickListener(BleSourceDialogFragment.this, wasConnected, device));


        final View nameArea = row.findViewById(R.id.ble_name_layout);
        nameArea.setOnClickListener(new DeviceNameClickListener(BleSourceDialogFragment.this, wasConnected, device));

        final TextView title = (TextView) row.findViewById(R.id.ble_src_title);

        // Gray marks a device missing for STALE_SCAN_LIMIT or more consecutive ticks, as counted
        // in ScanCycleListener.
        if (staleDevices.contains(device)) {
            title.setTextColor(Color.GRAY);
        } else {
            title.setTextColor(Color.BLACK);
        }


        title.setOnClickListener(new DeviceTitleClickListener(BleSourceDialogFragment.this, wasConnected, device));

        title.setText(device.getName());

        TextView detail = (TextView) row.findViewById(R.id.ble_src_row_detail);

        // raw reading before any unit conversion, 0 when there is none
        final float reading;
        if (temp == null) {
            reading = 0f;
        } else {
            reading = temp;
        }

        // Compared against the raw reading, not the converted temp, so the invalid marker is still
        // recognised for temperatures that are converted below.
        final float invalidReading = SensorConstants.INVALID_VALUE.floatValue();

        // Heart-rate devices and devices with no reading never show detail text.
        if (wasConnectedToHRMSensor ||  temp == null) {
            detail.setVisibility(View.GONE);
        } else {
            String units = null;

            // Temperatures arrive in Celsius and are converted to the user's units for display;
            // only temp changes, reading keeps the raw value.
            if (wasConnectedToGWTemp) {
                units = DataWorld.getUnitsName(activity);

                final float cToF = GraphUtils.convertValue(activity, Double.valueOf(temp.doubleValue()), getString(R.string.celsius_units), units).floatValue();

                temp = Float.valueOf(cToF);
            } else  if (wasConnectedToGWMV) {
                units = getString(R.string.millivolts_units);
            } else if (wasConnectedToGWPH) {
                units = getString(R.string.ph_quantity);
            } else if (wasConnectedToGWL || wasConnectedToGA) {
                units = "";
            }

            Integer deviceIDnumber = deviceIds.get(device.getAddress());

            // pH shows two decimals through the #.00 pattern, for example 7 becomes 7.00 and 6.456
            // becomes 6.46; millivolt and temperature values are truncated to an int, so 23.7
            // becomes 23.
            if (wasConnectedToGWPH && !wasConnectedToGWMV && invalidReading != reading) {
                DecimalFormat df = new DecimalFormat( "#.00" );
                detail.setText(getString(R.string.num_space_units, units, String.valueOf(df.format(temp))));

                detail.setVisibility(View.VISIBLE);
            } else if (invalidReading != reading && (wasConnectedToGWMV || wasConnectedToGWTemp)) {
                detail.setText(getString(R.string.num_space_units, String.valueOf(temp.intValue()), units));

                detail.setVisibility(View.VISIBLE);
            } else if (deviceIDnumber != null &&
                    SensorMapLoader.getSensorName(activity, deviceIDnumber.intValue(), true) != null) {
                // Reached when no numeric reading was shown and the id maps to a sensor name,
                // which becomes the detail text.
                logBle("RECON", "id for gwl bta is " + deviceIDnumber);

                String likelySensorName = SensorMapLoader.getSensorName(activity, deviceIDnumber.intValue(), true);

                if (likelySensorName != null) {
                    detail.setText(likelySensorName);

                    detail.setVisibility(View.VISIBLE);
                } else {
                    likelySensorName = getString(R.string.unknown_sensor);

                    if (likelySensorName != null) {
                        detail.setText(likelySensorName);

                        detail.setVisibility(View.VISIBLE);
                    }
                }
            } else if (deviceIDnumber != null &&
                    deviceIDnumber.intValue() > 0 &&
                    deviceIDnumber.intValue() < 256)  {
                // An id from 1 to 255 with no mapped name is labelled as an unknown sensor; any
                // other non-null id hides the detail line.
                String likelySensorName = getString(R.string.unknown_sensor);

                if (likelySensorName != null) {
                    detail.setText(likelySensorName);

                    detail.setVisibility(View.VISIBLE);
                }
            } else if (deviceIDnumber != null) {
                 detail.setVisibility(View.GONE);
            } else {
                // A null id only logs a warning and leaves the detail view's visibility as
                // inflated.
                Log.w("RECONNECT", "not sure what is going on with id for device found in scan " + (deviceIDnumber == null ? " (null id)" : deviceIDnumber));
            }
        }

        // The row for the device already set on the data source is inserted at index 0 so it stays
        // first in the list.
        if (_source.getDevice() != null && _source.getDevice().getAddress().equals(device.getAddress())) {
            layout.addView(row, 0);
        } else {
            layout.addView(row);
        }


    }


}
