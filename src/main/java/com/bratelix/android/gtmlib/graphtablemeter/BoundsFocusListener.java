/*
 * Refills a bound field when the user leaves it empty: on focus loss, a blank EditText gets the
 * dialog's formatted value for the same AxisBound, so the field never stays blank.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

class BoundsFocusListener implements View.OnFocusChangeListener {

    final GraphOptionsDialogFragment owner;
    final EditText editText;
    final AxisBound bound;

    BoundsFocusListener(GraphOptionsDialogFragment owner, EditText editText, AxisBound bound) {
        this.owner = owner;
        this.editText = editText;
        this.bound = bound;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if ((hasFocus == false) && TextUtils.isEmpty(editText.getText().toString())) {
            final String value = owner.formatBound(bound);
            editText.setText(value);
        }
    }

}
