package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Filter text entered by user, with support for what input may be displayed in
 * the calibration dialog fragment
 */
class NumericInputFilter implements InputFilter {
    NumericInputFilter(GwCalibrationDialogFragment owner) {
        this.owner = owner;
    }

    @SuppressWarnings("unused")
    final GwCalibrationDialogFragment owner;

    private boolean isNotMinusSign(char c) {
        return !TextUtils.equals(String.valueOf('-'), String.valueOf(c));
    }

    private boolean isInRange(double a, double b, double c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    /**
     * Returning null keeps the edit as typed and returning "" drops the inserted text. When source
     * is empty (a deletion), "" is returned, which still lets the deletion go through.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder filtered = new StringBuilder(end - start);
        // only the last character of the source decides whether the input is checked further
        boolean accepted = false;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (isNotMinusSign(c)) {
                filtered.append(c);
                accepted = true;
            } else {
                accepted = false;
            }
        }
        if (accepted) {
            // there is now a blend of characters from source and dest so attempt to parse
            // them and reject anything not in the range 0 to 100
            try {
                // Builds the text the field would hold after the edit. For example, dest "12" with
                // dstart = dend = 2 and source "3" gives "123", which is above 100 and rejected.
                String nodes = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
                String sub = nodes.substring(0, dstart) + source.toString() + nodes.substring(dstart, nodes.length());
                NamedValue nv = new NamedValue(sub,  null);
                GraphUtils.parseValue(nv);
                // Bounds are inclusive. A parse that leaves value null is rejected like an
                // out-of-range number.
                if(nv.value != null && (isInRange(0,100,nv.value))) return null;
            } catch (NumberFormatException nfe) {}
        }
        return "";
    }
}
