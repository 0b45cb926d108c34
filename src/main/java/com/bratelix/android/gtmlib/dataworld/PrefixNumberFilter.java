/*
 * Input filter that builds the text an edit would produce and accepts the edit only if
 * GraphUtils.parseValue finds a value in that text. Accepted edits still pass a DigitsKeyListener
 * limited to digits, minus, period and comma. Rejected ones are logged under Regression and
 * replaced with empty text.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.gtmlib.graphtablemeter.NamedValue;

class PrefixNumberFilter implements InputFilter {
    final DataColumn2 owner;

    final DigitsKeyListener digitsListener;

    PrefixNumberFilter(DataColumn2 dataColumn2) {
        owner=dataColumn2;
        digitsListener = DigitsKeyListener.getInstance("-0123456789.,");
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        String sourceStr=source.subSequence(start, end).toString();

        CharSequence retval;
        // Text before dstart, then the new characters, then text after dend; dest "12" with
        // dstart=dend=1 and source "5" gives "152".
        String stringOrAll = dest.toString().substring(0, dstart) + sourceStr + dest.toString().substring(dend);
        NamedValue pref=new NamedValue(String.valueOf(stringOrAll),null);
        GraphUtils.parseValue(pref);
        if (pref.value!=null) {
            // DigitsKeyListener returns null to keep the source as typed, or a filtered copy of
            // it.
            retval = digitsListener.filter(source, start, end, dest, dstart, dend);
        } else {
            LogSettings.log(LogCategory.Regression, null, "text was "+source+" and prefix "+stringOrAll);
            return "";
        }
        return retval;
    }
}
