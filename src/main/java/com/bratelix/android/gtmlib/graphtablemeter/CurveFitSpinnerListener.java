/*
 * Reconfigures the curve-fit dialog when a new equation type is picked in the spinner. The
 * position becomes owner.selectedFitIndex, and a fresh fit helper is built for that EquationType.
 * The helper's x-variable type decides which parameter panels are visible and what they are
 * prefilled with. When the pick matches the selection's current fit type, its stored column names
 * and coefficients are restored; otherwise defaults are used. Only GraphHelperSelection items are
 * reconfigured; for other items just the index is updated.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.bratelix.android.curvefit.EquationType;

import java.util.ArrayList;
import java.util.List;

class CurveFitSpinnerListener implements AdapterView.OnItemSelectedListener {

    final CurveFitDialog owner;
    final GraphHelper item;
    final ArrayAdapter adapter;
    final GraphView graphView;

    CurveFitSpinnerListener(CurveFitDialog owner, GraphHelper item, ArrayAdapter adapter, GraphView graphView) {
        this.owner = owner;
        this.item = item;
        this.adapter = adapter;
        this.graphView = graphView;
    }

    @Override 
    public void onItemSelected(AdapterView parent, View view, int pos, long id) {
        owner.selectedFitIndex = pos;
        if (item instanceof GraphHelperSelection) {
            GraphHelperSelection hSel = (GraphHelperSelection) item;
            adapter.notifyDataSetChanged();

            EquationType fitType = owner.fitTypes.get(owner.selectedFitIndex);
            // The helper is replaced on every pick; CustomParamWatcher reads owner.fitHelper's x
            // type, so it has to track the spinner.
            owner.fitHelper = GraphFitCurve.create(graphView.getContext(), fitType, null);
            boolean isOldType = fitType == hSel.getFitType();

            final XVariableType variableType = owner.fitHelper.getXType();
            final boolean isPowerOrPoly = (XVariableType.POWER == variableType)
                    || (XVariableType.POLYNOMIAL == variableType);
            if (isPowerOrPoly) {
                if (isOldType) {
                    // For the same fit type, the first stored column name is the parameter text
                    // saved by CurveSettingsOkListener; it is run through GraphUtils.parseValue
                    // and the resulting name is shown.
                    final NamedValue nv = new NamedValue(hSel.getColumnNames().get(0), null);
                    GraphUtils.parseValue(nv);
                    owner.parameterEdit.setText(nv.name);
                } else {
                    // A new power or polynomial fit starts from a parameter of 1.
                    owner.parameterEdit.setText("1");
                }
                owner.parameterEdit.selectAll();

                // The 0.1 step buttons appear only for POWER, not for POLYNOMIAL.
                final boolean powerSeen = XVariableType.POWER == variableType;
                owner.plusPointOneButton.setVisibility(powerSeen ? View.VISIBLE : View.GONE);
                owner.minusPointOneButton.setVisibility(powerSeen ? View.VISIBLE : View.GONE);
                owner.updateButtonStates();
            } else {
                // For other x types updateButtonStates is not called here; OK is enabled outright.
                owner.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
                owner.powerLayout.setVisibility(isPowerOrPoly ? View.VISIBLE : View.GONE);

                final boolean hasRadians = XVariableType.RADIANS == variableType;
                if (hasRadians) {
                    // Degrees are preselected only when the same fit type was saved with "false"
                    // as its first column name, which is how CurveSettingsOkListener stores the
                    // radians choice; a new fit defaults to radians.
                    final boolean oldDegrees = isOldType
                            && "false".equals(hSel.getColumnNames().get(0));
                    owner.radiansButton.setChecked(!oldDegrees);
                    owner.degreesButton.setChecked(oldDegrees);
                }
                owner.radiansLayout.setVisibility(hasRadians ? View.VISIBLE : View.GONE);

                final boolean isCustom = XVariableType.CUSTOM == variableType;
                owner.customLayout.setVisibility(isCustom ? View.VISIBLE : View.GONE);
                if (isCustom) {
                    // A new custom fit starts from an empty expression plus the current custom
                    // radians toggle as "true" or "false", the same two-entry layout
                    // CurveSettingsOkListener saves.
                    final List<String> columnText = isOldType ? hSel.getColumnNames() : new ArrayList<String>();
                    if (!isOldType) {
                        columnText.add("");
                        columnText.add(owner.customRadiansButton.isChecked() ? "true" : "false");
                    }
                    owner.customEdit.setText(columnText.get(0));

                    // Saved coefficients are passed only when reopening the same fit type; a new
                    // type gets null.
                    owner.updateCoefficients(columnText, isOldType ? hSel.getCoefficients() : null);
                } else {
                    // Non-custom fits take their coefficient rows from the freshly created helper.
                    owner.rebuildCoefficientViews(owner.fitHelper.getCoefficients());
                }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) { }

}
