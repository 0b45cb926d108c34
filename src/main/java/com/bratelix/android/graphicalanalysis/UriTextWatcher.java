/*
 * A TextWatcher whose only active hook, afterTextChanged, sets the button's enabled state again
 * from the whole field after every edit, so the result never depends on which characters changed.
 */
package com.bratelix.android.graphicalanalysis;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Enables Connect while the host field holds something other than blanks.
 */
class UriTextWatcher implements TextWatcher {
    final SpecifySourceActivity activity;
    final Button connectButton;
    final EditText input;

    UriTextWatcher(SpecifySourceActivity activity, Button connectButton, EditText input) {
        this.activity = activity;
        this.connectButton = connectButton;
        this.input = input;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimming first makes a field of only spaces, such as "  ", count as empty, so the button
        // stays disabled.
        connectButton.setEnabled(!TextUtils.isEmpty(input.getText().toString().trim()));
    }
}
