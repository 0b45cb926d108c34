/*
 * After each edit of a function field, passes the new text to showCustomError together with the
 * dialog, activity and error view. The same text plus the custom radians flag then goes to
 * updateCoefficients as a fresh column list, without checking the fit helper's x type.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

class FunctionParamWatcher implements TextWatcher {

    final CurveFitDialog owner;

    FunctionParamWatcher(CurveFitDialog owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) {
        owner.showCustomError(
                owner.dialog,
                owner.activity,
                owner.customError,
                s.toString());

        final List<String> columnText = new ArrayList<>();
        columnText.add(s.toString());
        columnText.add(owner.customRadiansButton.isChecked() ? "true" : "false");
        owner.updateCoefficients(columnText, null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

}
