/*
 * Updates the owning DeviceDetailsDialog from broadcasts that carry device details, choosing what
 * to do by the intent action. Most actions write a value into the dialog's views and clear one or
 * two of its eight show flags. After every broadcast the flags are checked: while any is still
 * true on a BLE interface, only their state is logged; otherwise the progress view is hidden and
 * the battery views are shown. "GwCalib" and "GwUnits" share slope, intercept, timestamp and
 * sensorName through the fragment, so calibration text appears whichever of them arrives first.
 * "BroadcastUnitsChanged" toggles sdsEnabled and sets the flags again.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorUtils;

import java.util.Date;

/**
 * Used to feed device details received over Bluetooth LE to the device details
 * dialog.
 */
class BleDetailsReceiver extends BroadcastReceiver {
    /**
     * Keeps the dialog whose fields and views every broadcast writes to.
     */
    @SuppressWarnings("unused")
    BleDetailsReceiver(DeviceDetailsDialog fragment) {
        this.fragment = fragment;
    }

    /**
     * The receiver holds no state of its own. All flags, calibration values and views live on this
     * fragment.
     */
    final DeviceDetailsDialog fragment;


    /**
     * After any branch, including an unknown action, control falls through to the flag check at
     * the end.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // find the activity that owns this dialog fragment to be able to determine whether
        // firmware update related actions can be performed
        GtmBaseActivity activity = (GtmBaseActivity) fragment.getActivity();
        // The views belong to the dialog, and the activity supplies the data source and layout
        // type, so nothing is done unless both exist.
        if (activity != null && fragment.getDialog() != null) {
            // Only schedules a refresh and clears no flag, so it never by itself ends the progress
            // display.
            if (TextUtils.equals(intent.getAction(), "sensorIdChanged")) {
                fragment.scheduleRefresh();
            } else if (TextUtils.equals(intent.getAction(), "firmwareVersion")) {
                // Clears showTitle, which the log at the end prints as "fwv".
                fragment.showTitle = false;
                String fw = SensorUtils.trimWhitespace(intent.getStringExtra("message"));
                fragment.firmwareVersionText.setText(fw);
                if (activity.getDataSource().isGoTemp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // A version with no '.' or a leading '.' skips the check, as does one without
                    // two digits right after the dot.
                    int i = fw.lastIndexOf('.');
                    // With no dot, i is -1 and part is the first two characters, but i > 0 then
                    // rejects it. For "1.85", i is 1 and part is "85".
                    String part = fw.substring(i + 1, Math.min(i + 3, fw.length()));
                    if (i > 0 && part.length() == 2 && TextUtils.isDigitsOnly(part)) {
                        int version = Integer.valueOf(part);
                        // Below 90 the firmware button is shown. At 90 or above it is made
                        // INVISIBLE, which keeps its layout space.
                        if (version < 90) {
                            // Phone layouts toggle the button itself, while other layouts toggle
                            // its container.
                            if (activity.isPhoneLayout())
                                fragment.firmwareButton.setVisibility(View.VISIBLE);
                            else
                                fragment.firmwareButtonContainer.setVisibility(View.VISIBLE);
                        } else {
                            if (activity.isPhoneLayout())
                                fragment.firmwareButton.setVisibility(View.INVISIBLE);
                            else
                                fragment.firmwareButtonContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (activity.getDataSource().isGoWireless() &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Uses the same two-digit parse as above, with a threshold of 20. "1.19" gives
                    // 19 and shows the button, while "1.20" gives 20 and hides it.
                    int i = fw.lastIndexOf('.');
                    String part = fw.substring(i + 1, Math.min(i + 3, fw.length()));
                    if (i > 0 && part.length() == 2 && TextUtils.isDigitsOnly(part)) {
                        int version = Integer.valueOf(part);
                        if (version < 20) {
                            if (activity.isPhoneLayout())
                                fragment.firmwareButton.setVisibility(View.VISIBLE);
                            else
                                fragment.firmwareButtonContainer.setVisibility(View.VISIBLE);
                        } else {
                            if (activity.isPhoneLayout())
                                fragment.firmwareButton.setVisibility(View.INVISIBLE);
                            else
                                fragment.firmwareButtonContainer.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } else if (TextUtils.equals(intent.getAction(), "batteryLevel")) {
                // Clears showSerial, which is logged as "bl". A missing extra gives a level of 0.
                fragment.showSerial = false;
                activity.batteryLevel =
                        intent.getIntExtra("message", 0);
                // The stored integer is used directly as the drawable level of the battery icon.
                fragment.batteryLevelIcon.getDrawable().setLevel(activity.batteryLevel);
                fragment.batteryLevelIcon.setVisibility(View.VISIBLE);
                fragment.batteryLevelText.setVisibility(View.VISIBLE);
                fragment.batteryLevelText.setText(fragment.getString(StringResources.percentage_of_a_numerical_value, activity.batteryLevel));
            } else if (TextUtils.equals(intent.getAction(), "modelNumber")) {
                // Clears showUnits, logged as "mn".
                fragment.showUnits = false;
                fragment.deviceModelText.setText(SensorUtils.trimWhitespace(intent.getStringExtra("message")));
            } else if (TextUtils.equals(intent.getAction(), "hardwareVersion")) {
                // Clears showRows, logged as "hwv".
                fragment.showRows = false;
                fragment.hardwareVersionText.setText(SensorUtils.trimWhitespace(intent.getStringExtra("message")));
            } else if (TextUtils.equals(intent.getAction(), "serialNumber")) {
                // Clears showName, logged as "sn".
                fragment.showName = false;
                fragment.serialNumberText.setText(SensorUtils.trimWhitespace(intent.getStringExtra("message")));
            } else if (TextUtils.equals(intent.getAction(), "GwCalib")) {
                // Clears both calibration flags, logged as "date" and "calib".
                fragment.showBattery = false;
                fragment.showCalibrationUnits = false;
                // Slope, intercept and time are stored even when not shown, so a later "GwUnits"
                // broadcast can display them. The text is filled here only if "GwUnits" already
                // arrived (showFirmware false) with the pH quantity, so either arrival order
                // displays the calibration once.
                fragment.slope = intent.getDoubleExtra("GwCalibSlope", 0);
                // A missing extra defaults to 0, and so does the timestamp on the next line.
                fragment.intercept = intent.getDoubleExtra("GwCalibIntercept", 0);
                // A timestamp of 0 is treated below as the factory calibration.
                fragment.calibrationTimestamp = intent.getLongExtra("GwCalibTimeMillis", 0);
                if (!fragment.showFirmware && (TextUtils.equals(fragment.sensorName, fragment.getString(StringResources.ph_quantity)))) {
                    fragment.calibrationSlopeText.setText(fragment.getString(StringResources.calib_slope, fragment.slope));
                    fragment.calibrationInterceptText.setText(fragment.getString(StringResources.calib_intercept, fragment.intercept));
                    // For factory data the date reads as factory and the restore button is
                    // removed, because there is nothing to restore. Otherwise the button is shown.
                    if (0 == fragment.calibrationTimestamp) {
                        fragment.calibrationDateText.setText(fragment.getString(StringResources.factory));
                        fragment.restoreDefaultsButton.setVisibility(View.GONE);
                    } else {
                        Date d = new Date(fragment.calibrationTimestamp);
                        fragment.calibrationDateText.setText(d.toString());
                        fragment.restoreDefaultsButton.setVisibility(View.VISIBLE);
                    }
                    if (!fragment.showFirmware) {
                        StringBuilder s = new StringBuilder();
                        // Builds the equation text "<quantity> = m * <voltage>(<millivolt units>)
                        // + b" from string resources.
                        s.append(fragment.getString(StringResources.ph_quantity)).append(" = m * ").append(fragment.getString(StringResources.voltage)).append("(").append(fragment.getString(StringResources.millivolts_units)).append(") + b");
                        fragment.calibrationEquationText.setText(s.toString());
                    }
                }
            } else if (TextUtils.equals(intent.getAction(), "GwUnits")) {
                // Clears showFirmware, logged as "units". This is the flag that the "GwCalib"
                // branch tests to learn that units have arrived.
                fragment.showFirmware = false;
                // For any quantity other than pH, no calibration is expected, so both calibration
                // flags are cleared here instead of waiting for "GwCalib".
                if (!TextUtils.equals(intent.getStringExtra("message"), fragment.getString(StringResources.ph_quantity))) {
                    fragment.showBattery = false;
                    fragment.showCalibrationUnits = false;
                } else if (!fragment.showCalibrationUnits) {
                    fragment.calibrationSlopeText.setText(fragment.getString(StringResources.calib_slope, fragment.slope));
                    fragment.calibrationInterceptText.setText(fragment.getString(StringResources.calib_intercept, fragment.intercept));
                    if (0 == fragment.calibrationTimestamp) {
                        fragment.calibrationDateText.setText(fragment.getString(StringResources.factory));
                        fragment.restoreDefaultsButton.setVisibility(View.GONE);
                    } else {
                        Date d = new Date(fragment.calibrationTimestamp);
                        fragment.calibrationDateText.setText(d.toString());
                        fragment.restoreDefaultsButton.setVisibility(View.VISIBLE);
                    }
                }
                // For a non-pH quantity, sdsEnabled is set, the fahrenheit radio is checked and
                // calibration visibility is set to true. For pH, sdsEnabled is cleared, the
                // celsius radio is checked, and calibration visibility is set to false only if the
                // details view is not already visible.
                if (!TextUtils.equals(intent.getStringExtra("message"), fragment.getString(StringResources.ph_quantity))) {
                    fragment.sdsEnabled = true;
                    if (null != fragment.celsiusRadio && null != fragment.fahrenheitRadio) {
                        fragment.celsiusRadio.setChecked(false);
                        fragment.fahrenheitRadio.setChecked(true);
                    }
                    fragment.showBattery = false;
                    fragment.showCalibrationUnits = false;
                    fragment.setCalibrationVisibility(true);
                } else {
                    fragment.sdsEnabled = false;
                    if (null != fragment.celsiusRadio && null != fragment.fahrenheitRadio) {
                        fragment.celsiusRadio.setChecked(true);
                        fragment.fahrenheitRadio.setChecked(false);
                    }
                    if (fragment.calibrationDetailsView.getVisibility() != View.VISIBLE) {
                        fragment.setCalibrationVisibility(false);
                    }
                }
                // The unit dividers become clickable only once the units are known.
                if (null != fragment.unitsDividerTop && null != fragment.unitsDividerBottom) {
                    fragment.unitsDividerTop.setClickable(true);
                    fragment.unitsDividerBottom.setClickable(true);
                }
                // Stored last, so a later "GwCalib" compares against the quantity the device most
                // recently reported.
                fragment.sensorName = intent.getStringExtra("message");
            } else if (TextUtils.equals(intent.getAction(), "BroadcastUnitsChanged")) {
                // Toggles between the two modes. Leaving sdsEnabled sets the pH name, turns both
                // calibration flags back on so completion waits again, and calls the service's
                // onEnable and then onDisable. Entering it sets the millivolt name and clears the
                // calibration flags. Both paths clear busy.
                if (fragment.sdsEnabled) {
                    fragment.sdsEnabled = false;
                    fragment.showBattery = true;
                    fragment.showCalibrationUnits = true;
                    GtmBaseActivity newActivity = (GtmBaseActivity) fragment.getActivity();
                    fragment.sensorName = fragment.getString(StringResources.ph_quantity);
                    newActivity.dataWorldService.onEnable();
                    newActivity.dataWorldService.onDisable();
                    fragment.setCalibrationVisibility(false);
                    fragment.busy = false;
                } else {
                    fragment.sdsEnabled = true;
                    fragment.sensorName = fragment.getString(StringResources.millivolts_units);
                    fragment.showBattery = false;
                    fragment.showCalibrationUnits = false;
                    fragment.setCalibrationVisibility(true);
                    fragment.busy = false;
                }
                // Keeps the radios in step with the new mode: celsius is checked when sdsEnabled
                // is false and fahrenheit when it is true.
                if (null != fragment.unitsDividerTop && null != fragment.unitsDividerBottom) {
                    if (null != fragment.celsiusRadio && null != fragment.fahrenheitRadio) {
                        fragment.celsiusRadio.setChecked(!fragment.sdsEnabled);
                        fragment.fahrenheitRadio.setChecked(fragment.sdsEnabled);
                        fragment.unitsDividerTop.setClickable(true);
                        fragment.unitsDividerBottom.setClickable(true);
                    }
                }
            }
            // While any show flag is still true and isBleInterface() holds, only the flag state is
            // logged. Otherwise, including whenever isBleInterface() is false, the battery views
            // appear and the progress view is hidden.
            if (activity.getDataSource().isBleInterface() &&
                    (fragment.showSerial || fragment.showTitle || fragment.showRows || fragment.showUnits
                            || fragment.showName || fragment.showCalibrationUnits || fragment.showBattery ||
                            fragment.showFirmware)) {
                StringBuilder sb = new StringBuilder();
                // Writes one line per flag, such as "bl false" followed by "fwv true", using short
                // labels that pair each flag with the detail that clears it.
                sb.append("bl " + fragment.showSerial + "\n").append("fwv " + fragment.showTitle + "\n")
                        .append("hwv " + fragment.showRows + "\n")
                        .append("mn  " + fragment.showUnits + "\n")
                        .append("sn  " + fragment.showName + "\n")
                        .append("calib  " + fragment.showCalibrationUnits + "\n")
                        .append("date  " + fragment.showBattery + "\n")
                        .append("units  " + fragment.showFirmware + "\n");
                LogSettings.log(LogCategory.Link, "LINK", " " + sb.toString());
            } else {
                // The verify icon is shown only for a BLE interface, while the battery views below
                // are shown in either case.
                if (activity.getDataSource().isBleInterface()) {
                    fragment.verifyIcon.setVisibility(View.VISIBLE);
                }
                // These views are looked up by id on the dialog instead of through fragment
                // fields.
                fragment.getDialog().findViewById(ViewIds.ble_details_battery_level_text).setVisibility(View.VISIBLE);
                fragment.getDialog().findViewById(ViewIds.device_details_battery_level).setVisibility(View.VISIBLE);
                fragment.getDialog().findViewById(ViewIds.ble_details_progress).setVisibility(View.GONE);

            }

        } else {
            // The broadcast is dropped when the fragment has no activity or no dialog.
            Log.w("VSTGW", "receiving broadcasts in null ble details dlg!");
        }
    }
}
