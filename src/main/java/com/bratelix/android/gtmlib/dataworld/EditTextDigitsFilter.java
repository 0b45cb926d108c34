/*
 * Input filter for an EditText that leaves character limits to a DigitsKeyListener allowing
 * digits, minus, period and comma. First it runs GraphUtils.parseValue on the field's current
 * text.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.gtmlib.graphtablemeter.NamedValue;

class EditTextDigitsFilter implements InputFilter {
    final DataColumn2 owner;

    final DigitsKeyListener digitsListener;
    final EditText editText;

    EditTextDigitsFilter(DataColumn2 dataColumn2, EditText p_editText) {
        owner=dataColumn2;
        editText=p_editText;
        digitsListener = DigitsKeyListener.getInstance("-0123456789.,");
    }
    /**
     * Judges the text already in the field, not the result of this edit. "-", "-," and "," always
     * pass to the digits filter. When parsing gives no value and the name is not one character
     * long, an empty field passes, a two-character dest returns its first character as the
     * replacement, and otherwise the input is dropped.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        NamedValue nv=new NamedValue(String.valueOf(editText.getText().toString()),null);
        GraphUtils.parseValue(nv);
        if (TextUtils.equals("-", editText.getText().toString()) || TextUtils.equals("-,", editText.getText().toString()) || TextUtils.equals(",", editText.getText().toString()) ) {
            return digitsListener.filter(source, start, end, dest, dstart, dend);
        }
        if (nv.value==null && nv.name.length() !=1) {
            if (TextUtils.isEmpty(editText.getText().toString())) {
                return digitsListener.filter(source, start, end, dest, dstart, dend);
            }
            if (dest.length() ==2) {
                return dest.subSequence(0, 1);
            }
            return "";
        }
        return digitsListener.filter(source, start, end, dest, dstart, dend);
    }
}
