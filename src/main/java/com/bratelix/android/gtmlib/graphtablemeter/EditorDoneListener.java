/*
 * Keyboard action handler for the details dialog. The Done action saves the name and dismisses,
 * the same as the positive button.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorDoneListener implements TextView.OnEditorActionListener {

    final DeviceDetailsDialog fragment;

    EditorDoneListener(DeviceDetailsDialog fragment) {
        this.fragment = fragment;
    }

    @Override public boolean onEditorAction(TextView v, int actionId,
            KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            fragment.saveNameAndDismiss();
            handled = true;
        }
        // Returning false for any other action lets the text view apply its default handling.
        return handled;
    }
}
