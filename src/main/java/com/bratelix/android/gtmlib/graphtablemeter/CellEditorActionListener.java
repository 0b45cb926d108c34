/*
 * Handles the keyboard action key in a keep-dialog cell. Next moves focus through
 * KeepValueDialog.focusNextCell, which may instead start a new row or save and close the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class CellEditorActionListener implements TextView.OnEditorActionListener {
    final KeepValueDialog owner;
    final SmartEditText editText;

    CellEditorActionListener(final KeepValueDialog keepValueDialog, final SmartEditText smartEditText) {
        owner = keepValueDialog;
        editText = smartEditText;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  android.view.KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            owner.focusNextCell(editText);
            handled = true;
        }
        // Returning false for every other action leaves it to the text view's default handling.
        return handled;
    }

}
