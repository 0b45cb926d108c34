/*
 * Keeps the dialog's working bounds in step with typing in one bound field. Each change is parsed
 * with the default-locale NumberFormat. A successful parse writes the number into the matching
 * side of owner.bounds and records the raw text in owner.boundsText. Every change, parsed or not,
 * then recolours all four fields through markInvalidBounds.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

class BoundsTextWatcher implements TextWatcher {

    final GraphOptionsDialogFragment owner;
    final EditText editText;
    final AxisBound bound;

    BoundsTextWatcher(GraphOptionsDialogFragment owner, EditText editText, AxisBound bound) {
        this.owner = owner;
        this.editText = editText;
        this.bound = bound;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // NumberFormat.parse reads a leading number, so text like "12x" stores 12. Text with no
        // leading number throws ParseException and leaves bounds and boundsText unchanged.
        final NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        try {
            final String value = editText.getText().toString();
            switch (bound) {
                case LEFT:
                    owner.bounds.left = nf.parse(value).floatValue();
                    break;
                case RIGHT:
                    owner.bounds.right = nf.parse(value).floatValue();
                    break;
                case BOTTOM:
                    owner.bounds.bottom = nf.parse(value).floatValue();
                    break;
                case TOP:
                    owner.bounds.top = nf.parse(value).floatValue();
                    break;
            }
            owner.boundsText.put(bound, value);
        } catch (ParseException ex) {
            /**
             * If the field does not parse, it might just contain custom text.
             * No action needed here.
             */
        }
        // Sits outside the try so that fields which fail to parse are still marked red.
        owner.markInvalidBounds();
    }

    @Override
    public void afterTextChanged(Editable s) { }

}
