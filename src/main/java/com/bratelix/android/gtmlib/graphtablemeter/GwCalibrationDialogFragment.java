/*
 * Shows a dialog for calibrating a pH sensor from up to three buffer readings. onCreateDialog
 * builds the views, attaches the label listeners that capture the live readout, registers the
 * receiver that fills liveReadout, gwSlope and gwIntercept, and starts a timer whose
 * CalibrationPointsListener refits the captured points on each tick. fitCalibration sorts points
 * by reading and fits a linear equation, and computeCalibration stores the resulting slope and
 * intercept. onDismiss stops the timer and unregisters the receiver.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.VSTSensorSetup;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.BleDataWorld;
import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.RepeatingTimer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GwCalibrationDialogFragment extends GtmDialogFragment {

    /**
     * Keys for pointReadings and calibrationValues. Double compares by value, so any 4.0 key
     * matches PH4_VALUE.
     */
    final static Double PH4_VALUE = 4.0;
    final static Double PH7_VALUE = 7.0;
    final static Double PH10_VALUE = 10.0;

    /**
     * Where the user types the actual pH of each buffer; the tick listener parses these.
     */
    EditText ph4Input;
    EditText ph7Input;
    EditText ph10Input;
    /**
     * Show the captured reading for each buffer; clicking one captures the current liveReadout.
     */
    TextView ph4Label;
    TextView ph7Label;
    TextView ph10Label;
    /**
     * Rewritten on each tick with help text, a two-point prompt, or the fit result.
     */
    TextView pointsWarning;

    /**
     * Set by the tick listener: calibrationValid only after a NO_ERROR fit, calibrationSaved
     * whenever at least two readings exist.
     */
    boolean calibrationValid;
    boolean calibrationSaved;

    /**
     * Filled from "GwCalib" broadcasts; they stay null until the first one arrives.
     */
    Double gwSlope;
    Double gwIntercept;
    /**
     * Set by computeCalibration from the local fit.
     */
    Double slope;
    Double intercept;
    Long gwTimeMillis;
    /**
     * Latest scaled reading from the receiver; null until the first readout broadcast.
     */
    Integer liveReadout;
    TextView liveVoltageText;

    /**
     * True when the host is not a GtmBaseActivity. The host is then treated as VSTSensorSetup, and
     * the static dataSource supplies the title and is suspended.
     */
    boolean sensorSetupMode = false;
    /**
     * Buffer key to typed pH value.
     */
    LinkedHashMap calibrationValues = new LinkedHashMap();
    /**
     * Buffer key to captured Integer reading.
     */
    LinkedHashMap pointReadings = new LinkedHashMap();
    RepeatingTimer liveReadoutTimer = new RepeatingTimer(500L, false);
    /**
     * Static, so every instance shares it. newInstance sets it, newEmptyInstance leaves it
     * unchanged, and onDismiss clears it only in sensor-setup mode.
     */
    static DataSource dataSource = null;

    public static GwCalibrationDialogFragment newInstance(DataSource _ds) {
        dataSource = _ds;
        GwCalibrationDialogFragment instance = new GwCalibrationDialogFragment();
        // Supply args as an argument.
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Returns fit info built from a copy of the points ordered by ascending reading. Example:
     * {180.0=4.01, -170.0=10.0, 0.0=7.0} is fitted as {-170.0=10.0, 0.0=7.0, 180.0=4.01}. The
     * caller's map is not reordered.
     */
    public GraphFitInfo fitCalibration(LinkedHashMap points) {
        // make sure points are sorted!
        java.util.List keys = new java.util.ArrayList(points.entrySet());
        java.util.Collections.sort(keys, new EntryKeyComparator(this));
        // now copy it back
        LinkedHashMap pointsCopy = new LinkedHashMap();
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            pointsCopy.put(entry.getKey(), entry.getValue());
        }

        // The fit is created as a linear equation in trace mode and marked started before the
        // sorted points are appended.
        GraphFitInfo info = new GraphFitInfo(this, XAxisMode.X_MODE_TRACE);
        info.fit = GraphFitCurve.create(getActivity(), EquationType.LINEAR, null);
        info.started = true;
        info.logFit();
        info.fit.appendResults(pointsCopy, new double[]{-0.0171, 7.0}, XAxisMode.X_MODE_TRACE);
        return info;
    }

    /**
     * Intercept comes first in the parameters. The values are encoded with the current time and
     * decoded back, so the fields hold the decoded values rather than the fit results directly.
     */
    final void computeCalibration(double intercept, double slope) {
        byte[] calibrationBytes = BleDataWorld.encodeCalibration(slope, intercept, System.currentTimeMillis());
        this.intercept = BleDataWorld.decodeIntercept(calibrationBytes);
        this.slope = BleDataWorld.decodeSlope(calibrationBytes);
    }

    /**
     * True when the source does not measure pH (an electrode amplifier switched to mV, or any other
     * type), so the pH calibration rows are hidden (VSTSensorSetup.refreshUnits).
     */
    public static boolean shouldHideCalibration(DataSource source) {
        // Only GWEA_PH keeps the rows, so any other type, or a null type, hides them.
        return !SensorType.GWEA_PH.equals(source.getSourceType());
    }

    public static GwCalibrationDialogFragment newEmptyInstance() {
        GwCalibrationDialogFragment instance = new GwCalibrationDialogFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * The dialog is dismissed unconditionally before the base class decides the return value.
     */
    @Override
    public boolean canDismiss() {
        this.dismiss();
        return super.canDismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        // Any host that is not a GtmBaseActivity is cast to VSTSensorSetup. In that mode the title
        // comes from the static dataSource, which must be set beforehand through newInstance.
        if (!(getActivity() instanceof GtmBaseActivity)) {
            // see if we're in sensor setup
            ((VSTSensorSetup) getActivity()).hideControls();
            sensorSetupMode = true;
            builder.setTitle(dataSource.getSensor().getDevice().getName());
        } else {
            // fetch the name of the sensor
            builder.setTitle(((GtmBaseActivity) getActivity()).getDataSource().getDisplayName());
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.gtm_gw_calibration, null);
        builder.setView(root);
        ph4Input = (EditText) root.findViewById(R.id.gw_calibration_ph_4_y_val);
        ph7Input = (EditText) root.findViewById(R.id.gw_calibration_ph_7_y_val);
        ph10Input = (EditText) root.findViewById(R.id.gw_calibration_ph_10_y_val);
        ph4Label = (TextView) root.findViewById(R.id.gw_calibration_ph_4_x_val);
        ph7Label = (TextView) root.findViewById(R.id.gw_calibration_ph_7_x_val);
        ph10Label = (TextView) root.findViewById(R.id.gw_calibration_ph_10_x_val);

        // OR-ing in IME_ACTION_DONE keeps the input's existing IME flags.
        ph4Input.setImeOptions(ph4Input.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        ph7Input.setImeOptions(ph7Input.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        ph10Input.setImeOptions(ph10Input.getImeOptions() | EditorInfo.IME_ACTION_DONE);

        ph4Label.setOnClickListener(new CalibrationPh4ClickListener(this));
        ph7Label.setOnClickListener(new CalibrationPh7ClickListener(this));
        ph10Label.setOnClickListener(new CalibrationPh10ClickListener(this));

        // One filter instance and one watcher are shared by all three inputs. The decimal filter
        // allows at most two digits after a '.' or ','.
        DecimalPlacesInputFilter dpInputFilter = new DecimalPlacesInputFilter(this);
        NumericInputFilter numInputFilter = new NumericInputFilter(this);

        DecimalSeparatorWatcher commaFilter = new DecimalSeparatorWatcher(this);

        ph4Input.addTextChangedListener(commaFilter);
        ph7Input.addTextChangedListener(commaFilter);
        ph10Input.addTextChangedListener(commaFilter);

        // Filters apply in array order, so the numeric filter runs before the decimal-places
        // filter.
        ph4Input.setFilters(new InputFilter[] {numInputFilter, dpInputFilter});
        ph7Input.setFilters(new InputFilter[] {numInputFilter, dpInputFilter});
        ph10Input.setFilters(new InputFilter[] {numInputFilter, dpInputFilter});

        builder.setNegativeButton(getString(StringResources.cancel),
                new DetailsDialogClickListener(this));
        builder.setPositiveButton(getString(StringResources.action_save), new NoOpClickListener2(this));
        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // Touches outside the dialog do not cancel it, so captured points survive a stray tap.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new PositiveButtonOnShowListener(this, dialog));
        pointsWarning = (TextView) root.findViewById(R.id.gw_calibration_points_warning);
        liveVoltageText = (TextView) root.findViewById(R.id.gw_calibration_live_voltage_value);

        // The tick listener writes to pointsWarning and liveVoltageText, so both are looked up
        // before the timer starts.
        liveReadoutTimer.setListener(new CalibrationPointsListener(this));

        // One receiver serves both actions; the single unregister in onDismiss removes both
        // filters.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(calibrationReceiver, new IntentFilter("GwCalib"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(calibrationReceiver, new IntentFilter("columnLiveReadoutChanged"));

        liveReadoutTimer.start();

        if (sensorSetupMode) {
            dataSource.onSuspend();
        } else {
            ((GtmBaseActivity)getActivity()).dataWorldService.initExecutives();
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The timer is stopped first so no tick updates views after dismissal.
        liveReadoutTimer.stop();
        if (sensorSetupMode) {
            ((VSTSensorSetup) getActivity()).showControls();
            // A later sensor-setup dialog then needs a new newInstance call to supply the source.
            dataSource = null;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(calibrationReceiver);
        super.onDismiss(dialog);
    }

    /**
     * Created with the fragment, so it exists before onCreateDialog registers it, and the same
     * instance is unregistered in onDismiss.
     */
    private final BroadcastReceiver calibrationReceiver = new CalibrationBroadcastReceiver(this);
}
