/*
 * Rewrites a text field after each edit to suit the decimal separator from GraphUtils. With a
 * comma separator, every '.' becomes ','; with a '.' separator, every ',' is removed. The
 * replacing flag stops the watcher from handling its own replace call, which fires
 * afterTextChanged again.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.text.Editable;
import android.text.TextWatcher;

import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;

class DecimalSeparatorWatcher implements TextWatcher {
    final DataColumn2 owner;
    boolean replacing;
    final String decimalSeparator;
    DecimalSeparatorWatcher(DataColumn2 dataColumn2) {
        owner = dataColumn2;
        decimalSeparator= GraphUtils.getDecimalSeparator();
        replacing=false;
    }
    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        String str = s.toString();
        if (!replacing && ",".equals(decimalSeparator)) {
            replacing=true;
            // "1.5" becomes "1,5".
            str=str.replace(".", decimalSeparator);
            s.replace(0, s.length(), str);
            replacing=false;
            return;
        }
        if (!replacing && ".".equals(decimalSeparator)) {
            replacing=true;
            // "1,000.5" becomes "1000.5".
            str=str.replace(",", "");
            s.replace(0, s.length(), str);
            replacing=false;
            return;
        }
    }
}
