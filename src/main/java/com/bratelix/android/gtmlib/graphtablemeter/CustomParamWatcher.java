/*
 * Recomputes the coefficient rows after each edit of the custom expression field, but only while
 * the current fit helper has the CUSTOM x type. The expression and the custom radians flag are
 * passed as a two-entry column list. Button states are refreshed on every edit, whatever the type.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

class CustomParamWatcher implements TextWatcher {

    final CurveFitDialog owner;

    CustomParamWatcher(CurveFitDialog owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void afterTextChanged(Editable s) {
        final XVariableType variableType = owner.fitHelper.getXType();
        if (XVariableType.CUSTOM == variableType) {
            List<String> columnText = new ArrayList<String>();
            columnText.add(s.toString());
            columnText.add(owner.customRadiansButton.isChecked() ? "true" : "false");
            owner.updateCoefficients(columnText, null);
        }
        owner.updateButtonStates();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

}
