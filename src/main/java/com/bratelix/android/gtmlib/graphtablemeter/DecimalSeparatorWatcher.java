/*
 * Rewrites typed text in the calibration dialog so that every '.' becomes ',' when the locale's
 * decimal separator is a comma, so "1.5" becomes "1,5". The running flag stops the replace call,
 * which fires afterTextChanged again, from processing its own output.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Replaces '.' with the decimal separator when that separator is a comma
 *
 */
class DecimalSeparatorWatcher implements TextWatcher {
    DecimalSeparatorWatcher(GwCalibrationDialogFragment owner) {
        this.owner = owner;
        // The separator is read once, so a locale change while the watcher is alive is not picked
        // up.
        separator = GraphUtils.getDecimalSeparator();
        running = false;
    }

    final GwCalibrationDialogFragment owner;
    final String separator;
    boolean running;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The nested call made by s.replace sees running as true and skips the work. With any
        // other separator, the text is left unchanged.
        if (!running && ",".equals(separator)) {
            running = true;
            String t = s.toString();
            if (-1 < t.lastIndexOf(".")) {
                String replacement = t.replace(".", separator);
                s.replace(0, s.length(), replacement);
            }
        }
        running = false;
    }
}
