/*
 * Fills the VSTSensorSetup screen from sensor status broadcasts. Each action writes its views and
 * clears one of the setup's show* flags. After any broadcast, if a flag is still true their states
 * are logged; otherwise the battery views and the verify icon are made visible. GwCalib and
 * GwUnits can arrive in either order: whichever comes second fills the calibration views from the
 * stored slope, intercept and time. The setup's sensorAddress holds the last units string, and
 * only the ph quantity string turns on calibration.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class SensorStatusReceiver extends BroadcastReceiver {

    final VSTSensorSetup setup;

    SensorStatusReceiver(VSTSensorSetup setup) {
        this.setup = setup;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogSettings.log(LogCategory.WhistlePunk, "SJ9", intent.getAction());

        if (TextUtils.equals(intent.getAction(), "sourceConnected")) {
            // The connect button becomes INVISIBLE, so it keeps its layout space.
            setup.sensorConnection.onAttach();
            setup.findViewById(ViewIds.popover_connect_button).setVisibility(View.INVISIBLE);
        } else if (TextUtils.equals(intent.getAction(), "sourceDisconnected")) {
            setup.findViewById(ViewIds.popover_connect_button).setVisibility(View.VISIBLE);
        } else if (TextUtils.equals(intent.getAction(), "sensorIdChanged")) {
            setup.showSensorName();
        } else if (TextUtils.equals(intent.getAction(), "firmwareVersion")) {
            setup.showControls = false;
            String msg = SensorUtils.trimWhitespace(intent.getStringExtra("message"));
            setup.firmwareVersionView.setText(msg);
            // Each time a firmware version arrives, the connection runs detach, release, disable
            // and enable in this order.
            setup.sensorConnection.onDetach();
            setup.sensorConnection.onRelease();
            setup.sensorConnection.onDisable();
            setup.sensorConnection.onEnable();
        } else if (TextUtils.equals(intent.getAction(), "batteryLevel")) {
            setup.showFirmware = false;
            // The int defaults to 0 and is used both as the drawable level and in the percentage
            // text; for example 80 sets level 80 and formats 80 into the string.
            int msg = intent.getIntExtra("message", 0);
            setup.batteryLevelIcon.getDrawable().setLevel(msg);
            setup.batteryLevelIcon.setVisibility(View.VISIBLE);
            setup.batteryLevelText.setVisibility(View.VISIBLE);
            setup.batteryLevelText.setText(setup.getString(StringResources.percentage_of_a_numerical_value, msg));
        } else if (TextUtils.equals(intent.getAction(), "modelNumber")) {
            setup.showRestore = false;
            String msg = SensorUtils.trimWhitespace(intent.getStringExtra("message"));
            setup.modelNumberView.setText(msg);
        } else if (TextUtils.equals(intent.getAction(), "hardwareVersion")) {
            setup.showDetails = false;
            String msg = SensorUtils.trimWhitespace(intent.getStringExtra("message"));
            setup.hardwareVersionView.setText(msg);
        } else if (TextUtils.equals(intent.getAction(), "serialNumber")) {
            setup.showBleName = false;
            String msg = SensorUtils.trimWhitespace(intent.getStringExtra("message"));
            setup.serialNumberView.setText(msg);
        } else if (TextUtils.equals(intent.getAction(), "GwCalib")) {
            setup.showSerial = setup.showCalibration = false;
            // Slope is kept in calibrationValue, intercept in lastValue and time in
            // lastCalibrationTime, each defaulting to 0, so GwUnits can show them later.
            setup.calibrationValue = intent.getDoubleExtra("GwCalibSlope", 0);
            setup.lastValue = intent.getDoubleExtra("GwCalibIntercept", 0);
            setup.lastCalibrationTime =  intent.getLongExtra("GwCalibTimeMillis", 0);
            // showVerify is false only after GwUnits has arrived, and sensorAddress then holds the
            // units; the views are filled here only when those units are the ph quantity string.
            if (!setup.showVerify && TextUtils.equals(setup.sensorAddress, setup.getString(StringResources.ph_quantity))) {
                setup.calibrationSlopeView.setText(setup.getString(StringResources.calib_slope, setup.calibrationValue));
                setup.calibrationInterceptView.setText(setup.getString(StringResources.calib_intercept, setup.lastValue));
                // A time of 0 is shown as factory calibration, and the restore-defaults button is
                // removed from the layout.
                if (0 == setup.lastCalibrationTime) {
                    setup.calibrationDateView.setText(setup.getString(StringResources.factory));
                    setup.restoreDefaultsButton.setVisibility(View.GONE);
                } else {
                    Date date = new Date(setup.lastCalibrationTime);

                    DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                    setup.calibrationDateView.setText(sdf.format(setup.lastCalibrationTime));
                    setup.restoreDefaultsButton.setVisibility(View.VISIBLE);
                }
            // Nested inside the ph branch, so the equation "<ph> = m * <voltage>(<mV>) + b" is
            // written only for ph units.
            if (!setup.showVerify) {
                String eq = setup.getString(StringResources.ph_quantity);
                eq += " = m * " ;
                eq += setup.getString(StringResources.voltage) + "(" ;
                eq += setup.getString(StringResources.millivolts_units) + ")" + " + b";
                setup.calibrationEquationView.setText(eq);
            }
            }
        } else if (TextUtils.equals(intent.getAction(), "GwUnits")) {
            setup.showVerify = false;
            // Any units other than the ph quantity clear the calibration flags. For ph, the views
            // are filled here only when showSerial is already false, which happens when GwCalib
            // arrived first; this path formats the date with Date.toString rather than the
            // pattern.
            if (!TextUtils.equals(intent.getStringExtra("message"), setup.getString(StringResources.ph_quantity))) {
                setup.showSerial = setup.showCalibration = false;
            }
            else if (!setup.showSerial){
                setup.calibrationSlopeView.setText(setup.getString(StringResources.calib_slope, setup.calibrationValue));
                setup.calibrationInterceptView.setText(setup.getString(StringResources.calib_intercept, setup.lastValue));
                if (0 == setup.lastCalibrationTime) {
                    setup.calibrationDateView.setText(setup.getString(StringResources.factory));
                    setup.restoreDefaultsButton.setVisibility(View.GONE);
                } else {
                    Date date = new Date(setup.lastCalibrationTime);
                    setup.calibrationDateView.setText(date.toString());
                    setup.restoreDefaultsButton.setVisibility(View.VISIBLE);
                }
            }
            // calibrationVisible is set true for non-ph units, the same case in which the
            // calibration section is hidden; BroadcastUnitsChanged reads it to pick the other
            // mode.
            if (!TextUtils.equals(intent.getStringExtra("message"), setup.getString(StringResources.ph_quantity))) {
                setup.calibrationVisible = true;
                setup.showSerial = setup.showCalibration = false;
                setup.setCalibrationHidden(true);
            }
            else {
                setup.calibrationVisible = false;
                // The calibration section is unhidden only if its details view is not already
                // visible.
                if (setup.calibrationDetails.getVisibility() != View.VISIBLE) setup.setCalibrationHidden(false);
            }
            // Stored so that a later GwCalib can check whether the units are ph.
            setup.sensorAddress = intent.getStringExtra("message");
        } else if (TextUtils.equals(intent.getAction(), "BroadcastUnitsChanged")) {
            // Toggles between the two modes. From non-ph it switches to ph: it sets both flags
            // true again, suspends and resets the connection, and shows calibration. Otherwise it
            // switches to millivolts and hides calibration.
            if (setup.calibrationVisible) {
                setup.calibrationVisible = false;
                setup.showSerial = setup.showCalibration = true;
                setup.sensorAddress = setup.getString(StringResources.ph_quantity);
               setup.sensorConnection.onSuspend();
                setup.sensorConnection.onReset();
                setup.setCalibrationHidden(false);
            }
            else {
                setup.calibrationVisible = true;
                setup.sensorAddress = setup.getString(StringResources.millivolts_units);
                setup.showSerial = setup.showCalibration = false;
                setup.setCalibrationHidden(true);
            }
        }
        // The log labels give the action that clears each flag: batteryLevel clears showFirmware,
        // firmwareVersion clears showControls, hardwareVersion clears showDetails, modelNumber
        // clears showRestore, serialNumber clears showBleName, GwCalib or non-ph GwUnits clear
        // showSerial and showCalibration, and GwUnits clears showVerify. The extra views appear
        // only once all are false.
        if (setup.showFirmware || setup.showControls || setup.showDetails || setup.showRestore || setup.showBleName || setup.showSerial || setup.showCalibration || setup.showVerify) {
            StringBuilder buf = new StringBuilder();

            buf.append("bl " + setup.showFirmware + "\n");
            buf.append("fwv " + setup.showControls + "\n");
            buf.append("hwv " + setup.showDetails + "\n");
            buf.append("mn  " + setup.showRestore + "\n");
            buf.append("sn  " + setup.showBleName + "\n");
            buf.append("calib  " + setup.showSerial + "\n");
            buf.append("date  " + setup.showCalibration + "\n");
            buf.append("units  " + setup.showVerify + "\n");
            LogSettings.log(LogCategory.WhistlePunk, "SJ9", " " + buf.toString());
        } else {
            setup.findViewById(ViewIds.ble_details_battery_level_text).setVisibility(View.VISIBLE);
            setup.findViewById(ViewIds.device_details_battery_level).setVisibility(View.VISIBLE);
            setup.verifyIcon.setVisibility(View.VISIBLE);
        }
    }
}
