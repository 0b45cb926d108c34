package com.bratelix.android.gtmlib.dataworld;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.gtmlib.graphtablemeter.NamedValue;

/**
 * An edit is accepted (null) only when the resulting text parses or is a partial number.
 */
class NumberEntryFilter implements InputFilter {
    final DataColumn2 owner;


    NumberEntryFilter(DataColumn2 dataColumn2) {
        owner=dataColumn2;
    }
    /**
     * Returns false when charAt appears in owner.allowedChars and true otherwise. A null array
     * lets every character through.
     */
    private boolean isAllowedChar(char charAt) {
        if (owner.allowedChars!=null) {
            boolean allowedChar=true;
            for (char c: owner.allowedChars) {
                allowedChar&=!TextUtils.equals(String.valueOf(c), String.valueOf(charAt));
                if (!allowedChar) {
                    return allowedChar;
                }
            }
            return allowedChar;
        }
        return true;
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder original = new StringBuilder(end - start);
        // complain reflects only the last character, so an earlier rejected character does not
        // block the edit. A deletion has an empty source, so it returns "", which equals the
        // source and lets the deletion through.
        boolean complain =true;
        for (int j=start; j<end; j++) {
            char charAt = source.charAt(j);
                /*
                 * If this character is allowed, append it to the source here
                 * and do not complain.
                 *
                 * If this character is not allowable, dont append it and do
                 * complain, which rejects the edit.
                 * */
            if (isAllowedChar(charAt)) {
                original.append(charAt);
                complain=false;
            } else {
                complain=true;
            }
        }

        try {
            /*
             * The edit is accepted (null) only if the resulting text parses as a value
             * or is a partial number; otherwise an empty result rejects it.
             */
            if (!complain) {
                // Remove the characters that will be replaced by this edit
                String keep = dest.toString().substring(0, dstart)
                        + dest.toString().substring(dend, dest.toString().length());
                // Add the new string in
                keep = keep.substring(0, dstart) + source.toString() + keep.substring(dstart, keep.length());

                NamedValue nv=new NamedValue(keep,null);
                GraphUtils.parseValue(nv);
                if (nv !=null) {
                    if (nv.value!=null ) {
                        return null;
                    }
                }
                /*
                 * Allow a negative number to be permitted as a working... number.
                 */
                if ("-".equals(keep)) {
                    return null;
                }
                // Fetched on every call, so a change of locale takes effect at once.
                String decimalSeparator = GraphUtils.getDecimalSeparator();
                if (decimalSeparator.equals(keep)) {
                    return null;
                }
                if (("-"+decimalSeparator).equals(keep)) {
                    return null;
                }
            }
        } catch (NumberFormatException nfe) {
            // rejected below
        }
        return "";
    }
}
