/*
 * Shows a device's details and settings in an AlertDialog built by onCreateDialog. That method
 * inflates a phone or tablet layout, caches its views in fields, and hides or wires rows depending
 * on whether the source is Go Wireless, Bluetooth, or a BTA adapter or interface. One receiver is
 * registered for several local broadcast actions and is removed in onDestroyView. The
 * package-visible fields are shared with the helper listeners, which are built with this dialog.
 * When a sensor is connected, creation also prefills the name and drives the bound
 * DataWorldService through a fixed sequence of calls. Both dismissal methods check busy, the
 * activity's gweaPending flag and DataWorld.isChanged().
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;

import java.util.ArrayList;

/**
 * Device details dialog.
 */
public class DeviceDetailsDialog extends GtmDialogFragment {
    View calibrationDetailsView;
    TextView firmwareVersionText;
    TextView deviceModelText;
    ImageView batteryLevelIcon;
    boolean sdsEnabled;
    TextView hardwareVersionText;
    TextView serialNumberText;
    TextView batteryLevelText;
    ImageView verifyIcon;
    TextView firmwareButton;
    LinearLayout firmwareButtonContainer;
    private TextView deviceNameText;
    TextView calibrationDateText;
    TextView calibrationEquationText;
    TextView calibrationSlopeText;
    TextView calibrationInterceptText;
    LinearLayout restoreDefaultsButton;
    /**
     * While true, dismissIfUnavailable and saveNameAndDismiss do nothing, and onCreateDialog skips
     * its initExecutives call.
     */
    boolean busy;
    String sensorName = null;
    private String pendingName = null;
    /**
     * When this is zero, setCalibrationVisibility keeps the restore-defaults button gone even
     * while the calibration rows are shown.
     */
    long calibrationTimestamp;
    /**
     * The show flags start true. onCreateDialog clears some of them by data source type and
     * collecting state, and this class never sets one back to true.
     */
    boolean showTitle = true;
    boolean showRows = true;
    boolean showBattery = true;
    boolean showUnits = true;
    boolean showCalibrationUnits = true;
    boolean showSerial = true;
    boolean showName = true;
    boolean showFirmware = true;
    ViewGroup dialogView;
    RadioButton celsiusRadio;
    RadioButton fahrenheitRadio;
    ListView unitsListView;
    private UnitsListAdapter unitsAdapter;
    View unitsDividerTop;
    View unitsDividerBottom;
    double slope;
    double intercept;

    private EditText deviceNameEdit;

    /**
     * One receiver instance is registered for every action in onCreateDialog, so the single
     * unregisterReceiver call in onDestroyView removes all of those registrations.
     */
    private final BroadcastReceiver receiver = new BleDetailsReceiver(this);

    /**
     * Sets the list's height to the sum of its rows. Each row is built fresh with getView(i, null,
     * list) and measured with the list's width as an upper bound and no height limit, then the
     * dividers between rows are added. For example, two 48-pixel rows with a 1-pixel divider give
     * 48 + 48 + 1 = 97. A list with no adapter is left as it is.
     */
    private void fitListToContent(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter != null) {
            int totalHeight = 0;
            int desiredWidth =
                    View.MeasureSpec.makeMeasureSpec(list.getWidth(),
                            View.MeasureSpec.AT_MOST);
            for (int i = 0; i < adapter.getCount(); i++) {
                View listItem = adapter.getView(i, null, list);
                listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height =
                    totalHeight + (list.getDividerHeight() *
                            (adapter.getCount() - 1));
            list.setLayoutParams(params);
            list.requestLayout();
        }
    }

    /**
     * Shows or hides all the calibration rows and texts together. When showing, the
     * restore-defaults button appears only if calibrationTimestamp is non-zero, so a timestamp of
     * 0 shows the rows with no restore button.
     */
    void setCalibrationVisibility(boolean hidden) {
        if (hidden) {
            dialogView.findViewById(ViewIds.gw_calibration_title).setVisibility(
                    View.GONE);
            dialogView.findViewById(ViewIds.gw_calibration_row).setVisibility(
                    View.GONE);
            dialogView.findViewById(ViewIds.gw_calibration_date_row)
                    .setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.gw_calibration_date).setVisibility(
                    View.GONE);
            dialogView.findViewById(ViewIds.gw_calibration_equation_row).setVisibility(
                    View.GONE);
            dialogView.findViewById(ViewIds.gw_calibration_slope_row)
                    .setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.gw_calibration_intercept_row)
                    .setVisibility(View.GONE);
            calibrationDateText.setVisibility(View.GONE);
            calibrationEquationText.setVisibility(View.GONE);
            calibrationSlopeText.setVisibility(View.GONE);
            calibrationInterceptText.setVisibility(View.GONE);
            restoreDefaultsButton.setVisibility(View.GONE);
            calibrationDetailsView.setVisibility(View.GONE);
        } else {
            dialogView.findViewById(ViewIds.gw_calibration_title).setVisibility(
                    View.VISIBLE);
            dialogView.findViewById(ViewIds.gw_calibration_row).setVisibility(
                    View.VISIBLE);
            dialogView.findViewById(ViewIds.gw_calibration_date_row)
                    .setVisibility(View.VISIBLE);
            dialogView.findViewById(ViewIds.gw_calibration_equation_row).setVisibility(
                    View.VISIBLE);
            dialogView.findViewById(ViewIds.gw_calibration_date).setVisibility(
                    View.VISIBLE);
            dialogView.findViewById(ViewIds.gw_calibration_slope_row)
                    .setVisibility(View.VISIBLE);
            dialogView.findViewById(ViewIds.gw_calibration_intercept_row)
                    .setVisibility(View.VISIBLE);
            calibrationDateText.setVisibility(View.VISIBLE);
            calibrationEquationText.setVisibility(View.VISIBLE);
            calibrationSlopeText.setVisibility(View.VISIBLE);
            calibrationInterceptText.setVisibility(View.VISIBLE);
            if (calibrationTimestamp == 0) {
                restoreDefaultsButton.setVisibility(View.GONE);
            } else {
                restoreDefaultsButton.setVisibility(View.VISIBLE);
            }
            calibrationDetailsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the fragment with an empty arguments bundle; all of the view setup happens in
     * onCreateDialog.
     */
    public static DeviceDetailsDialog newInstance() {
        DeviceDetailsDialog frag = new DeviceDetailsDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Starts a RepeatingTimer constructed with 1500 and false. Its ticks go to a
     * SensorDisplayUpdater, which is given both this dialog and the timer. Only onCreateDialog
     * calls this, and only for BTA adapter or interface sources.
     */
    final void scheduleRefresh() {
        final RepeatingTimer timer = new RepeatingTimer(1500, false);
        final SensorDisplayUpdater updater =
                new SensorDisplayUpdater(this, timer);
        timer.setListener(updater);
        timer.start();
    }

    /**
     * Closes this dialog and opens an empty calibration dialog in its place. This happens only
     * when the activity is not collecting, busy is false, gweaPending is false and
     * DataWorld.isChanged() is false; otherwise nothing happens.
     */
    final void dismissIfUnavailable() {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        if (!activity.isCollecting() &&
                !busy &&
                !activity.gweaPending &&
                !DataWorld.isChanged()) {
            dismiss();
            final GwCalibrationDialogFragment dlg =
                    GwCalibrationDialogFragment.newEmptyInstance();
            ((GtmBaseActivity) getActivity()).showDialog(dlg);
        }
    }

    /**
     * Uses the same checks as dismissIfUnavailable except the collecting check. When they pass, it
     * takes the trimmed text of the name field and always dismisses at the end. When they fail,
     * the dialog stays open.
     */
    final void saveNameAndDismiss() {
        GtmBaseActivity act = (GtmBaseActivity) getActivity();
        if (!busy && !act.gweaPending && !DataWorld.isChanged()) {
            String name = deviceNameEdit.getText().toString().trim();
            if (act.getDataSource().isBluetooth()) {
                // A name that matches after trimming, such as " Probe " against "Probe", skips the
                // save. A connected sensor with a different name stores it three ways: sensor
                // state, firmware state and the service note.
                if (!TextUtils.equals(name, act.getDataSource().getDeviceName())) {
                    if (act.isSensorConnected()) {
                        act.saveSensorState(name);
                        act.setFirmwareState(name);
                        act.dataWorldService.setNote(name);
                    }
                }
            }
            // With no connected sensor, this hides any progress and shows the Bluetooth error
            // before dismissing; the cast picks the String overload with a null message.
            if (!act.isSensorConnected()) {
                act.hideProgress();
                act.showBluetoothError((String) null);
            }
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        DataWorldService bound = activity.dataWorldService;
        AlertDialog.Builder alert =
                new AlertDialog.Builder(getActivity());
        alert.setTitle(StringResources.device_details);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Both layouts are searched with the same view ids below; only the firmware hiding for
        // non-Bluetooth sources differs by layout.
        if (activity.isPhoneLayout()) {
            dialogView =
                    (ViewGroup) inflater.inflate(LayoutResources.ble_details_dialog_phone,
                            null);
        } else {
            dialogView = (ViewGroup) inflater.inflate(LayoutResources.ble_details_dialog, null);
        }
        alert.setView(dialogView);

        calibrationDetailsView = dialogView.findViewById(ViewIds.gw_calibration_details);
        firmwareVersionText = (TextView) dialogView.findViewById(ViewIds.device_firmware_version);

        deviceModelText = (TextView) dialogView.findViewById(ViewIds.device_model_number);
        hardwareVersionText = (TextView) dialogView.findViewById(ViewIds.device_hardware_version);
        batteryLevelIcon = (ImageView) dialogView.findViewById(ViewIds.device_details_battery_level);
        serialNumberText = (TextView) dialogView.findViewById(ViewIds.device_serial_number);
        batteryLevelText = (TextView) dialogView.findViewById(ViewIds.ble_details_battery_level_text);
        verifyIcon = (ImageView) dialogView.findViewById(ViewIds.ble_details_verify);
        firmwareButtonContainer = (LinearLayout) dialogView.findViewById(ViewIds.device_firmware_version_button_container);
        firmwareButton = (TextView) dialogView.findViewById(ViewIds.device_firmware_version_button);
        deviceNameEdit = (EditText) dialogView.findViewById(ViewIds.device_change_name);
        deviceNameText = (TextView) dialogView.findViewById(ViewIds.ble_device_name);
        View nameTitle = dialogView.findViewById(ViewIds.ble_device_name_title);
        calibrationDateText = (TextView) dialogView.findViewById(ViewIds.gw_calibration_date);
        calibrationEquationText = (TextView) dialogView.findViewById(ViewIds.gw_calibration_equation);
        // Builds the label "<quantity> = m * <voltage>(<millivolt units>) + b" from three string
        // resources. It is set once here, and later code changes only its visibility.
        StringBuilder text = new StringBuilder();
        text.append(getString(StringResources.ph_quantity)).append(" = m * ").append(getString(StringResources.voltage)).append("(").append(getString(StringResources.millivolts_units)).append(") + b");
        calibrationEquationText.setText(text.toString());
        calibrationSlopeText = (TextView) dialogView.findViewById(ViewIds.gw_calibration_slope);
        calibrationInterceptText = (TextView) dialogView.findViewById(ViewIds.gw_calibration_intercept);
        restoreDefaultsButton = (LinearLayout) dialogView.findViewById(ViewIds.gw_calibration_restore_defaults);
        // The restore-defaults button and the calibration row get click handlers for every source
        // type.
        restoreDefaultsButton.setOnClickListener(new GatedDialogClickListener(
                this, activity));
        dialogView.findViewById(ViewIds.gw_calibration_row).setOnClickListener(new ActionClickListener(
                this));

        // Go Wireless sources get a units list with two UnitOption rows, built with true and false
        // at positions 0 and 1, and the list is sized to fit those rows.
        if (activity.getDataSource().isGoWireless()) {
            unitsListView = (ListView) dialogView.findViewById(ViewIds.ble_details_units_radio_list);
            ArrayList<UnitOption> units = new ArrayList();
            units.add(0, new UnitOption(this, true));
            units.add(1,
                    new UnitOption(this, false));
            unitsAdapter =
                    new UnitsListAdapter(this, this.getActivity(), units);
            unitsListView.setAdapter(unitsAdapter);
            fitListToContent(unitsListView);
            // The three calibration and units actions are registered only for Go Wireless sources.
            // While collecting, the battery and calibration-units flags are cleared.
            if (activity.getDataSource().isGoWireless()) {
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        receiver, new IntentFilter("GwCalib"));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        receiver, new IntentFilter("GwUnits"));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                        receiver, new IntentFilter("BroadcastUnitsChanged"));
                if (activity.isCollecting()) {
                    showBattery = false;
                    showCalibrationUnits = false;
                }
            }
        } else {
            showBattery = false;
            showCalibrationUnits = false;
            dialogView.findViewById(ViewIds.ble_details_units_radio_list)
                    .setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.ble_details_units_radio_divider_top)
                    .setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.ble_details_units_radio_divider_bottom)
                    .setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.ble_change_device_units_title).setVisibility(View.GONE);
        }
        // Bluetooth sources get the editable name. The hint is the device's own name, focus
        // selects all the text, the extract UI is turned off so a landscape keyboard does not
        // replace the dialog with a full-screen editor, and the done action goes to
        // EditorDoneListener.
        if (activity.getDataSource().isBluetooth()) {
            verifyIcon.setOnClickListener(new LedBlinkClickListener(
                    this, activity));
            deviceNameEdit.setHint(activity.getDataSource().getDevice().getName());
            deviceNameEdit.setSelectAllOnFocus(true);
            deviceNameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            deviceNameEdit.setOnEditorActionListener(new EditorDoneListener(
                    this));
            // Every Bluetooth source that is not Go Wireless loses the firmware, battery and
            // calibration-units flags. On KitKat and later it keeps a clickable firmware button.
            // Go Wireless sources and older releases get an invisible button that still keeps its
            // space.
            if (!activity.getDataSource().isGoWireless() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                showFirmware = false;
                showBattery = false;
                showCalibrationUnits = false;
                firmwareButton.setOnClickListener(new FirmwareVersionClickListener(
                        this, activity));
            } else {
                if (!activity.getDataSource().isGoWireless()) {
                    showFirmware = false;
                    showBattery = false;
                    showCalibrationUnits = false;
                }
                firmwareButton.setVisibility(View.INVISIBLE);
            }
            // BTA adapter and interface sources show the sensor name title and its separator, then
            // start the periodic refresh.
            if (activity.getDataSource().isBtaAdapter() || activity.getDataSource().isBtaInterface()) {
                dialogView.findViewById(ViewIds.ble_bta_sensor_name_title).setVisibility(View.VISIBLE);
                dialogView.findViewById(ViewIds.ble_bta_sensor_name_sep).setVisibility(View.VISIBLE);
                scheduleRefresh();
            }
        } else {
            showName = false;
            View container = dialogView.findViewById(ViewIds.device_serial_number_row);
            container.setVisibility(View.GONE);
            dialogView.findViewById(ViewIds.ble_device_name_sep).setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            nameTitle.setVisibility(View.GONE);
            verifyIcon.setVisibility(View.GONE);
            deviceNameEdit.setVisibility(View.GONE);
            deviceNameText.setVisibility(View.VISIBLE);
            deviceNameText.setText(activity.getDataSource().getDeviceName());
            if (activity.isPhoneLayout()) {
                firmwareButton.setVisibility(View.GONE);
            } else {
                firmwareButtonContainer.setVisibility(View.GONE);
            }
        }

        // These six actions are registered for every source type, in addition to the Go Wireless
        // ones above.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("batteryLevel"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("firmwareVersion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("modelNumber"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("hardwareVersion"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("serialNumber"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("sensorIdChanged"));
        // Only Bluetooth sources get a Cancel button. Both buttons are created with null
        // listeners, and the built dialog is handed to DialogShowListener for when it is shown.
        if (activity.getDataSource().isBluetooth()) {
            alert.setNegativeButton(getString(StringResources.cancel),
                    null);
        }
        alert.setPositiveButton(getString(StringResources.ok),
                null);
        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogShowListener(
                this, dialog, activity));
        GtmBaseActivity current = (GtmBaseActivity) getActivity();
        // With a connected sensor, the name field is prefilled and the service is called in this
        // order: start streaming, resume, pause, stop streaming. The source-specific calls follow.
        if (current.isSensorConnected()) {
            LogSettings.log(LogCategory.BtaSensor, null, "sds host name " + current.getDataSource().getDeviceName());
            deviceNameEdit.setText(current.getDataSource().getDeviceName());
            bound.startStreaming();
            bound.resumeSource();
            bound.pauseSource();
            bound.stopStreaming();
            // Bluetooth sources also call onDisable. Go Wireless sources then refresh the service,
            // and call initExecutives only when not collecting and only under the same busy,
            // gweaPending and DataWorld.isChanged() checks as the dismiss methods.
            if (current.getDataSource().isBluetooth()) {
                bound.onDisable();
                if (current.getDataSource().isGoWireless()) {
                    bound.refresh();
                    if (!current.isCollecting()) {
                        if (!busy && !current.gweaPending && !DataWorld.isChanged()) {
                            bound.initExecutives();
                        }
                    }
                }
            } else {
                showName = false;
            }
        }
        // Outside touches cancel the dialog only for non-Bluetooth sources, so the Bluetooth
        // dialog, with its name field and Cancel button, is not closed by a touch outside it.
        dialog.setCanceledOnTouchOutside(!current.getDataSource().isBluetooth());
        return dialog;
    }

    /**
     * Undoes the setup from creation: removes every registration of the receiver, clears the
     * activity's detailsShown flag, and hides the soft keyboard using the name field's window
     * token. All of this happens before super tears down the view.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                receiver);
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        activity.detailsShown = false;
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE
                );
        imm.hideSoftInputFromWindow(deviceNameEdit.getWindowToken(), 0);
        super.onDestroyView();
    }
}
