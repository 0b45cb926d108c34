/*
 * Shows a screen of details and calibration for one sensor passed in the launching intent.
 * onCreate reads the Sensor2, binds the views and shows or hides rows by device type. onResume
 * opens a fresh DataSource connection to the sensor and registers sensorReceiver for status
 * broadcasts; onStop unregisters it and finishes collection. The flags, calibration values and
 * views are package-visible, and the receiver and each click listener are given this activity.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.gtmlib.dataworld.DataSourceFactory;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.graphtablemeter.GwCalibrationDialogFragment;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

public class VSTSensorSetup extends DialogHostActivity {


    /**
     * Created in the constructor with this activity and reused across resumes; onResume and onStop
     * add and remove its registrations.
     */
    private final BroadcastReceiver sensorReceiver;
    TextView firmwareVersionView;
    TextView batteryLevelText;
    boolean calibrationVisible;
    TextView modelNumberView;
    TextView hardwareVersionView;
    TextView serialNumberView;
    TextView calibrationDateView;
    TextView calibrationEquationView;
    TextView calibrationSlopeView;
    TextView calibrationInterceptView;
    LinearLayout restoreDefaultsButton;
    private Sensor2 dataSource;
    /**
     * Zero counts as never calibrated: setCalibrationHidden(false) then keeps the restore-defaults
     * button hidden.
     */
    long lastCalibrationTime;
    double calibrationValue;
    /**
     * Null until the first onResume.
     */
    DataSource sensorConnection;
    /**
     * The units label the device last reported (pH or mV).
     */
    String sensorAddress;
    ImageView verifyIcon;
    /**
     * These flags start true; onCreate clears some of them by device type, and onResume also
     * clears showBleName.
     */
    boolean showControls = true;
    boolean showDetails = true;

    boolean showRestore = true;
    boolean showFirmware = true;
    boolean showBleName = true;
    boolean showVerify= true;
    boolean showSerial= true;
    boolean showCalibration= true;

    View calibrationDetails;
    ImageView batteryLevelIcon;
    double lastValue;
    private TextView deviceNameView;
    String savedName = null;
    private String savedAddress =null;

    public VSTSensorSetup() {
        sensorReceiver = new SensorStatusReceiver(this);
    }

    /**
     * Null until onCreate reads it from the intent.
     */
    final Sensor2 getDataSource() {
        return dataSource;
    }

    /**
     * Only pH devices have their calibration rows shown or hidden here.
     */
    final void refreshUnits() {
        if (getDataSource().isGweaPh()) {

            this.setCalibrationHidden(GwCalibrationDialogFragment.shouldHideCalibration(sensorConnection));

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vstsensor_setup);
        final TextView title = findViewById(R.id.header_text);
        // The intent must carry this extra; if it is missing, dataSource stays null and the next
        // line throws.
        dataSource = getIntent().getParcelableExtra("selectable_data_source");
        String unitName = deviceTypeName(dataSource.getType());
        title.setText(unitName);


        calibrationDetails = findViewById(R.id.gw_calibration_details);

        firmwareVersionView = findViewById(R.id.device_firmware_version);
        modelNumberView = findViewById(R.id.device_model_number);
        hardwareVersionView = findViewById(R.id.device_hardware_version);
        batteryLevelIcon = findViewById(R.id.device_details_battery_level);
        serialNumberView = findViewById(R.id.device_serial_number);
        batteryLevelText = findViewById(R.id.ble_details_battery_level_text);
        verifyIcon = findViewById(R.id.ble_details_verify);
        deviceNameView = (EditText) findViewById(R.id.device_change_name);
        deviceNameView = findViewById(R.id.ble_device_name);
        View deviceNameTitle = findViewById(R.id.ble_device_name_title);

        calibrationDateView = findViewById(R.id.gw_calibration_date);
        calibrationEquationView = findViewById(R.id.gw_calibration_equation);
        StringBuilder calibrationEquationString = new StringBuilder();
        // Builds the equation label from string resources in the form quantity = m *
        // voltage(units) + b.
        calibrationEquationString.append( getString(R.string.ph_quantity)).append(" = m * ")
                .append( getString(R.string.voltage)).append("(")
                .append(getString(R.string. millivolts_units)).append(") + b");

        calibrationEquationView.setText(calibrationEquationString.toString());
        calibrationSlopeView = findViewById(R.id.gw_calibration_slope);
        calibrationInterceptView = findViewById(R.id.gw_calibration_intercept);
        restoreDefaultsButton = findViewById(R.id.gw_calibration_restore_defaults);
        restoreDefaultsButton.setOnClickListener(new SetupConnectClickListener(this));


        TextView button = findViewById(R.id.popover_connect_button);
        // toUpperCase() without a locale uses the device's default locale.
        String allCaps = button.getText().toString().toUpperCase();
       button.setText(allCaps);

        findViewById(R.id.popover_connect_button).setOnClickListener(new SetupHideButtonClickListener(this));
        View retryElem = findViewById(R.id.gw_calibration_row);
        retryElem.setOnClickListener(new SetupRetryClickListener(this));

        //hide rows not appropriate for the device type in the dialog

        if(getDataSource().isGwea()){
            // Among GWEA devices only mV ones clear the calibration and serial flags, and non-GWEA
            // devices clear them in the else below. So only non-mV GWEA devices keep them.
            if(getDataSource().isGweaMv()){
                showCalibration=false;
                showSerial = false;
            }
        }
        else {
            showCalibration = false;
            showSerial = false;
        }
        // Device-backed sensors override the above, clearing the calibration, serial and verify
        // flags whatever their type.
        if (getDataSource().isDeviceBacked()) {
            verifyIcon.setOnClickListener(new SetupBlinkLedClickListener(this));
            showVerify = false;

            showCalibration = false;
            showSerial = false;

            // Link and dumb sensors also get a sensor-name row, filled from the auto id.
            if (getDataSource().isGwLink()|| getDataSource().isSensorTypeDumb()) {
                //show sensor name for directly connected sensors
                View bta = findViewById(R.id.ble_bta_sensor_name_title);
                bta.setVisibility(View.VISIBLE);
                View sep = findViewById(R.id.ble_bta_sensor_name_sep);
                sep.setVisibility(View.VISIBLE);
                showSensorName();
            }
        } else {
            // Devices that aren't device-backed lose the serial row, name separator, name title
            // and verify icon, and show the Bluetooth device's name instead; getDevice() must be
            // non-null.
            showBleName = false;
            View prefs = findViewById(R.id.device_serial_number_row);
            prefs.setVisibility(View.GONE);
            View divp = findViewById(R.id.ble_device_name_sep);
            divp.setVisibility(View.GONE);
            prefs.setVisibility(View.GONE);
            deviceNameTitle.setVisibility(View.GONE);
            verifyIcon.setVisibility(View.GONE);
            deviceNameView.setVisibility(View.VISIBLE);
            deviceNameView.setText(getDataSource().getDevice().getName());

        }

        View rootLayout = findViewById(R.id.popover_done_button);
        rootLayout.setOnClickListener(new SetupFinishClickListener(this));

    }

    /**
     * Maps the known types to fixed display names; null and any other type fall back to the
     * ble_device_type string.
     */
    private String deviceTypeName(SensorType unitType) {
        if(unitType == null ) return getString(R.string.ble_device_type);
        if(unitType.equals(SensorType.GW_LINK)) return "Go Wireless Link";
        else if(unitType.equals(SensorType.GWEA_MV)) return "Go Wireless EA";
        else if(unitType.equals(SensorType.GWEA_PH)) return "Go Wireless pH";
        else if(unitType.equals(SensorType.GWT)) return "Go Wireless Temp";
        else if(unitType.equals(SensorType.HRM)) return "Go Wireless Heart Rate";
        else return getString(R.string.ble_device_type);
    }

    /**
     * The name row is made visible even when no name is found for the auto id, in which case it
     * keeps whatever text it had.
     */
    final void showSensorName() {
        if (getDataSource() != null) {
            TextView bleDetailsText = findViewById(R.id.ble_bta_sensor_name);
            bleDetailsText.setVisibility(View.VISIBLE);
            String sensorName = SensorMapLoader.getSensorName(this, getDataSource().getAutoId(), true);
            if (sensorName != null) {
                bleDetailsText.setText(sensorName);
            }
        }
    }

    /**
     * Hiding clears every calibration row and view. Showing restores them, but shows the
     * restore-defaults button only when lastCalibrationTime is nonzero; a value of 0 keeps it
     * gone.
     */
    void setCalibrationHidden(boolean hidden) {
        if (hidden) {
            findViewById(R.id.gw_calibration_title).setVisibility(View.GONE);
            findViewById(R.id.gw_calibration_row).setVisibility(View.GONE);
            findViewById(R.id.gw_calibration_date_row).setVisibility(View.GONE);
            findViewById(R.id.gw_calibration_date).setVisibility(View.GONE);
            findViewById(R.id.gw_calibration_equation_row).setVisibility(View.GONE);
            findViewById(R.id.gw_calibration_slope_row).setVisibility(View.GONE);
            findViewById(R.id.gw_calibration_intercept_row).setVisibility(View.GONE);
            calibrationDateView.setVisibility(View.GONE);
            calibrationEquationView.setVisibility(View.GONE);
            calibrationSlopeView.setVisibility(View.GONE);
            calibrationInterceptView.setVisibility(View.GONE);
            restoreDefaultsButton.setVisibility(View.GONE);
            calibrationDetails.setVisibility(View.GONE);

        } else {
            findViewById(R.id.gw_calibration_title).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_calibration_row).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_calibration_date_row).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_calibration_equation_row).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_calibration_date).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_calibration_slope_row).setVisibility(View.VISIBLE);
            findViewById(R.id.gw_calibration_intercept_row).setVisibility(View.VISIBLE);
            calibrationDateView.setVisibility(View.VISIBLE);
            calibrationEquationView.setVisibility(View.VISIBLE);
            calibrationSlopeView.setVisibility(View.VISIBLE);
            calibrationInterceptView.setVisibility(View.VISIBLE);
            if (0L == lastCalibrationTime) {
                restoreDefaultsButton.setVisibility(View.GONE);
            } else {
                restoreDefaultsButton.setVisibility(View.VISIBLE);
            }
            calibrationDetails.setVisibility(View.VISIBLE);
        }
    }

    public void showControls() {
        View hideable = findViewById(R.id.control_layout);
        hideable.setVisibility(View.VISIBLE);
    }

    public void hideControls() {
        View hideable = findViewById(R.id.control_layout);
        // INVISIBLE, unlike GONE, keeps the controls' space in the layout, so the rest of the
        // screen does not shift.
        hideable.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dropping every earlier registration first stops the receiver being listed twice after
        // repeated resumes, which would deliver each broadcast twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorReceiver);

        IntentFilter filter = new IntentFilter();
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver,
                filter);
        // The name is refreshed on each resume; getDevice() must be non-null here.
        deviceNameView.setText(getDataSource().getDevice().getName());
        // A new connection is created on every resume, after the previous one is finished as in
        // onStop. onStop and refreshUnits use whichever one was made last.
        if (sensorConnection != null && sensorConnection.requiresLiveReadout()) {
            sensorConnection.onCollectionFinished();
        }
        // Keyed by the sensor's connection serial string, and no data listener is passed.
        sensorConnection = DataSourceFactory.create(this, getDataSource().getConnection().toSerialString(), getDataSource(), null);


        // Each action is a separate filter on the same receiver; the unregister calls in onResume
        // and onStop remove them all.
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("sourceConnected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("batteryLevel"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("firmwareVersion"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("modelNumber"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("hardwareVersion"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("serialNumber"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("sensorIdChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("GwCalib"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("GwUnits"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("BroadcastUnitsChanged"));

        LocalBroadcastManager.getInstance(this).registerReceiver(sensorReceiver, new IntentFilter("sourceDisconnected"));
        // Attached only after the filters are registered, so any broadcast the attach causes
        // reaches sensorReceiver.
        sensorConnection.onSensorAttached(getDataSource());
        // Device-backed sensors get onDisable; GWEA ones then get onReset, and pH ones also
        // onSuspend, in that order. Other devices only clear showBleName.
        if (dataSource.isDeviceBacked()) {
            sensorConnection.onDisable();
            if (dataSource.isGwea()) {
                sensorConnection.onReset();

                if (dataSource.isGweaPh()) sensorConnection.onSuspend();
            }
        } else {
            showBleName = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistered before finishing, so broadcasts from the closing connection no longer
        // update this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sensorReceiver);
        // Only a connection that requiresLiveReadout() is finished, the same check onResume makes
        // before replacing it.
        boolean connected = sensorConnection.requiresLiveReadout();
        if(connected) {
            sensorConnection.onCollectionFinished();
        }
        else Log.w("SJ", "not connected, can't disco.");
    }

}
