/*
 * Applies the curve-fit dialog when OK is pressed. The label text, statistics switch, fit type,
 * type-specific column names and coefficient fields are each compared with the stored item and
 * written back. Any change sets a dirty flag, which resets the activity's hint state. Entering the
 * literal "TurnLoggingOnOff" as the label instead opens the logging settings dialog and changes
 * nothing else. In every other case the item is detached and the graph redrawn.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.sensor.LogSettings;

import java.util.ArrayList;
import java.util.List;

class CurveSettingsOkListener implements DialogInterface.OnClickListener {

    final CurveFitDialog owner;
    final EditText editText;
    final GraphHelper item;
    final GraphView graphView;

    CurveSettingsOkListener(CurveFitDialog owner, EditText editText, GraphHelper item, GraphView graphView) {
        this.owner = owner;
        this.editText = editText;
        this.item = item;
        this.graphView = graphView;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        String newText = editText.getText().toString();
        boolean isDirty = false;
        if (TextUtils.equals("TurnLoggingOnOff", newText)) {
            LogSettings.showLogDialog(owner.activity);
        } else {
            if (!TextUtils.equals(newText, item.getText())) {
                item.setText(newText);
                isDirty = true;
            }
            if (item instanceof GraphHelperSelection) {
                GraphHelperSelection hSel = (GraphHelperSelection) item;
                if (hSel.isShowStatistics() != owner.statsSwitch.isChecked()) {
                    hSel.setShowStatistics(owner.statsSwitch.isChecked());
                    isDirty = true;
                }
                EquationType fitType = owner.fitTypes.get(owner.selectedFitIndex);
                if (fitType != hSel.getFitType()) {
                    hSel.setFitType(fitType);
                    isDirty = true;
                }
                // The helper is rebuilt from the chosen type so that the column layout below
                // follows that type.
                owner.fitHelper = GraphFitCurve.create(graphView.getContext(), fitType, null);
                XVariableType variableType = owner.fitHelper.getXType();
                List<String> columnText = new ArrayList<String>();
                // POWER and POLYNOMIAL store one entry, the parameter text. RADIANS stores "true"
                // or "false". CUSTOM stores the expression, then its radians flag.
                // CurveFitSpinnerListener reads these layouts back. Other types leave the column
                // names untouched.
                boolean columnsChanged = (XVariableType.POWER == variableType) || (XVariableType.POLYNOMIAL == variableType);
                if (columnsChanged) {
                    columnText.add(owner.parameterEdit.getText().toString());
                    // setColumnNames reports whether anything changed, and that result is ORed
                    // into isDirty.
                    isDirty |= hSel.setColumnNames(columnText);
                } else if (XVariableType.RADIANS == variableType) {
                    columnText.add(owner.radiansButton.isChecked() ? "true" : "false");
                    isDirty |= hSel.setColumnNames(columnText);
                } else if (XVariableType.CUSTOM == variableType) {
                    columnText.add(owner.customEdit.getText().toString());
                    columnText.add(owner.customRadiansButton.isChecked() ? "true" : "false");
                    isDirty |= hSel.setColumnNames(columnText);
                }
                int count = owner.coefficientValueEdits.size();
                // With no coefficient fields, null is passed to setCoefficients. Each field must
                // hold text that Double.valueOf accepts, or a NumberFormatException escapes this
                // click.
                double[] coefficients = count > 0 ? new double[count] : null;
                if (coefficients != null) {
                    for (int i = 0; i < count; i++) {
                        coefficients[i] = Double.valueOf(owner.coefficientValueEdits.get(i).getText().toString());
                    }
                }
                boolean cc = hSel.setCoefficients(coefficients);
                isDirty |= cc;
                if (isDirty) {
                    ((GtmBaseActivity) owner.getActivity()).setHintState(false, true);
                }
            }
            // Runs for every item type, selection or not, before the redraw.
            item.onDetach();
            graphView.invalidate();
        }
    }

}
