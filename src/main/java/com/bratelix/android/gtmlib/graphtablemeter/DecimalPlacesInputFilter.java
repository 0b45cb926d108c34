package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Restrict input to a set number of decimal places.
 */
class DecimalPlacesInputFilter implements InputFilter {
    private final int decimalPlaces;
    final GwCalibrationDialogFragment owner;

    DecimalPlacesInputFilter(GwCalibrationDialogFragment owner) {
        this.owner = owner;
        // maximum number of decimal digits that will be accepted
        this.decimalPlaces = 2;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        if (dotPos >= 0) {

            // protects against many dots
            if (source.equals(".") || source.equals(",")) {
                return "";
            }
            // if the text is entered before the dot
            if (dend <= dotPos) {
                return null;
            }
            if (len - dotPos > decimalPlaces) {
                return "";
            }
        }

        return null;
    }
}
