package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches one coefficient start-value field of the curve fit dialog; any edit rechecks the
 * dialog's buttons, which stay enabled only while every coefficient parses.
 */
class CoefficientValueWatcher implements TextWatcher {

    final CurveFitDialog owner;

    CoefficientValueWatcher(CurveFitDialog owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) {
        owner.updateButtonStates();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

}
