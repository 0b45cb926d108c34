package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

/**
 * Clears the back-pressed flag of the edit text when it gains focus.
 */
class EditTextFocusListener implements View.OnFocusChangeListener {
    final GraphTableController owner;
    final SmartEditText editText;
    EditTextFocusListener(GraphTableController owner, SmartEditText editText) {
        this.owner = owner;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View _v, boolean hasFocus) {
        if (hasFocus) {
            this.editText.backPressed = false; // reset the flag
            return;
        }

    }
}
