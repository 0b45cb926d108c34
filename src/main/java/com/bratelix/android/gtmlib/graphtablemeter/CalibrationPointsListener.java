/*
 * Runs on each tick of the calibration dialog's timer and turns the captured points into a
 * calibration. Once two or more readings exist, it re-reads the typed pH values, pairs each with
 * its reading, fits a line through GwCalibrationDialogFragment.fitCalibration and writes the
 * equation, slope and intercept, or an error, to the status text. With fewer readings it shows
 * guidance instead. It also refreshes the live readout text.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bratelix.android.curvefit.CurveFitError;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.sensor.TickListener;

import java.util.LinkedHashMap;

class CalibrationPointsListener implements TickListener {

    final ViewGroup inflatedView;
    LayoutInflater inflater;
    DataColumn2 column;
    String columnName;
    final DataColumn2 baseColumn;
    final GwCalibrationDialogFragment owner;

    /**
     * Needs an attached fragment, since getActivity() is dereferenced, and the pH column must be
     * found, because getGroupId() is called on the result without a null check.
     */
    CalibrationPointsListener(GwCalibrationDialogFragment owner) {
        this.owner = owner;
        this.inflater = owner.getActivity().getLayoutInflater();
        this.inflatedView = (ViewGroup) inflater.inflate(R.layout.gtm_gw_calibration, null);
        this.column = DataWorld.findColumnByName(owner.getString(StringResources.ph_quantity));
        this.columnName = column.getGroupId();
        this.baseColumn = DataWorld.getColumn(columnName);
    }

    /**
     * Keys are raw readings and values are typed pH values. A buffer is included only when both
     * exist, in the order 4, 7, 10. Example: readings 180 and 0 with typed 4.01 and 7.00 give
     * {180.0=4.01, 0.0=7.0}. Two equal readings collapse into one point.
     */
    private LinkedHashMap buildPoints() {
        LinkedHashMap pointsToFit = new LinkedHashMap();
        if (owner.calibrationValues.get(GwCalibrationDialogFragment.PH4_VALUE) != null
                && owner.pointReadings.get(GwCalibrationDialogFragment.PH4_VALUE) != null) {
            // Multiplying by 1.0 turns the Integer reading into a Double key, which
            // EntryKeyComparator casts to when sorting.
            pointsToFit.put(1.0 * (int) owner.pointReadings.get(GwCalibrationDialogFragment.PH4_VALUE), owner
                    .calibrationValues.get(GwCalibrationDialogFragment.PH4_VALUE));
        }
        if (owner.calibrationValues.get(GwCalibrationDialogFragment.PH7_VALUE) != null
                && owner.pointReadings.get(GwCalibrationDialogFragment.PH7_VALUE) != null) {
            pointsToFit.put(1.0 * (int) owner.pointReadings.get(GwCalibrationDialogFragment.PH7_VALUE), owner
                    .calibrationValues.get(GwCalibrationDialogFragment.PH7_VALUE));
        }
        if (owner.calibrationValues.get(GwCalibrationDialogFragment.PH10_VALUE) != null
                && owner.pointReadings.get(GwCalibrationDialogFragment.PH10_VALUE) != null) {
            pointsToFit.put(1.0 * (int) owner.pointReadings.get(GwCalibrationDialogFragment.PH10_VALUE), owner
                    .calibrationValues.get(GwCalibrationDialogFragment.PH10_VALUE));
        }
        return pointsToFit;
    }

    @Override
    public void onTick() {
        // pointReadings.size() counts keys, so a capture stored with a null reading counts here
        // even though buildPoints drops it.
        if (1 < owner.pointReadings.size()) {
            // Typed values are parsed again on every tick so edits take effect without a button.
            // An input that parses to null leaves the earlier value in calibrationValues.
            NamedValue eval = new NamedValue(owner.ph4Input.getText().toString(), null);
            GraphUtils.parseValue(eval);
            if (eval.value != null)
                owner.calibrationValues.put(GwCalibrationDialogFragment.PH4_VALUE, eval.value);
            eval = new NamedValue(owner.ph7Input.getText().toString(), null);
            GraphUtils.parseValue(eval);
            if (eval.value != null)
                owner.calibrationValues.put(GwCalibrationDialogFragment.PH7_VALUE, eval.value);
            eval = new NamedValue(owner.ph10Input.getText().toString(), null);
            GraphUtils.parseValue(eval);
            if (eval.value != null)
                owner.calibrationValues.put(GwCalibrationDialogFragment.PH10_VALUE, eval.value);

            LinkedHashMap pointsToFit = buildPoints();
            GraphFitInfo info = owner.fitCalibration(pointsToFit);
            info.logFit();

            // Set whenever two or more readings exist, whatever the fit outcome; calibrationValid
            // records whether the fit succeeded.
            owner.calibrationSaved = true;
            String successMsg = owner.getString(
                    StringResources.gw_calibration_successful_msg, owner.pointReadings.size());
            StringBuilder bodyMsg = new StringBuilder();

            if (info != null && info.fit != null && info.fit.fitStatus != null
                    && info.fit.fitStatus.equals(CurveFitError.NO_ERROR)) {
                // coefficients[0] goes in as the intercept and coefficients[1] as the slope,
                // matching computeCalibration's parameter order. The slope and intercept printed
                // below are the decoded values that method stores.
                owner.computeCalibration(info.fit.coefficients[0], info.fit.coefficients[1]);
                bodyMsg.append(successMsg).append("\n");
                // Builds the line "<equation>: <quantity> = m * <millivolts> (<units>) + b" from
                // string resources.
                bodyMsg.append(owner.getString(StringResources.equation)).append(": ").append(
                        owner.getString(StringResources.ph_quantity)).append(" = m * ").append(
                        owner.getString(StringResources.millivolts)).append(" (").append(
                        owner.getString(StringResources.millivolts_units)).append(") + b");
                bodyMsg.append("\n").append(
                        owner.getString(StringResources.calib_slope, owner.slope));
                bodyMsg.append("\n").append(
                        owner.getString(StringResources.calib_intercept, owner.intercept));
                owner.calibrationValid = true;

            } else {
                owner.calibrationValid = false;
                bodyMsg.append("\n").append(owner.getString(StringResources.error_calculating_calibration));
            }
            // The status text is replaced on every tick, so a failed fit clears an earlier success
            // message.
            owner.pointsWarning.setText(bodyMsg.toString());
        } else if (owner.pointReadings.size() > 0) {

            // Exactly one reading: nothing is fitted, and the user is asked for a second point.
            owner.calibrationSaved = false;
            owner.calibrationValid = false;
            owner.pointsWarning.setText(owner.getString(StringResources.gw_calibration_requires_at_least_2_points));
        } else {
            // No readings yet: only the help text is shown.
            owner.calibrationValid = false;
            owner.calibrationSaved = false;
            owner.pointsWarning.setText(owner.getString(StringResources.help_gwph_calibration));
        }
        // The live value appears only after a "GwCalib" broadcast has set gwSlope and gwIntercept
        // and a readout has arrived. Until then the text keeps whatever it last showed.
        if (owner.gwSlope != null && owner.gwIntercept != null) {
            if (owner.liveReadout != null) {
                owner.liveVoltageText.setText(String.format("%d", owner.liveReadout));
            }
        }
    }
}
