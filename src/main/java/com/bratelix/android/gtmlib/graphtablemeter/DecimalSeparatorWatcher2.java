/*
 * Rewrites an EditText's content as the user types so it holds at most one decimal separator, in
 * the locale's form. The other separator is swapped in, and text made only of two separators
 * becomes a minus sign. After the first character, minus signs and extra separators are dropped,
 * and the cursor shifts back for each removed character at or before it.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Simple watcher to convert between countries that use different decimal
 * separators.
 */
public class DecimalSeparatorWatcher2 implements TextWatcher {

    private final EditText editText;
    private final String decimalSeparator = GraphUtils.getDecimalSeparator();
    /**
     * This is whichever of comma or period the locale does not use, e.g. "." when the locale uses
     * ",".
     */
    private final String otherSeparator = TextUtils.equals(",", decimalSeparator) ? "." : ",";

    public DecimalSeparatorWatcher2(final EditText editText) {
        this.editText = editText;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // empty
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // empty
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!TextUtils.isEmpty(s)) {
            String result = s.toString();
            // With "," as the locale separator, typed "1.5" becomes "1,5".
            String workingString = result.replace(otherSeparator, decimalSeparator);
            int selEnd = editText.getSelectionEnd();

            // If the whole text is two separators, e.g. ",,", it is replaced with "-", which gives
            // a way to enter a sign.
            if (TextUtils.equals(decimalSeparator + decimalSeparator, workingString)) {
                workingString = "-";
            } else {
                StringBuilder sb = new StringBuilder();
                // The first character is always kept, so a leading minus survives; only minus
                // signs after it are dropped.
                String currentChar = workingString.substring(0, 1);
                boolean foundDecimalSeparator = decimalSeparator.equals(currentChar);
                sb.append(currentChar);
                int adjustedSelEnd = selEnd;

                // transform to repair...
                for (int i = 1; i < workingString.length(); i++) {
                    currentChar = workingString.substring(i, i + 1);
                    boolean currentIsSeparator = decimalSeparator.equals(currentChar);
                    // drop a minus sign or a second separator
                    if (("-".equals(currentChar)) ||
                            (foundDecimalSeparator && currentIsSeparator)) {
                        // Each dropped character at or before the cursor moves the cursor left by
                        // one. For example, "1,2,3" with the cursor at 5 drops the "," at index 3,
                        // giving "1,23" with the cursor at 4.
                        if (i <= selEnd) {
                            // we are deleting a character.
                            adjustedSelEnd -= 1;
                        }
                    } else {
                        sb.append(currentChar);
                    }
                    if (currentIsSeparator) {
                        foundDecimalSeparator = true;
                    }
                }
                workingString = sb.toString();
                selEnd = adjustedSelEnd;
            }

            // Text is set only when it changed. The re-entrant onTextChanged call that setText
            // causes then finds nothing to change, which stops the loop.
            if (!TextUtils.equals(result, workingString)) {
                editText.setText(workingString);
                // The cursor is clamped to the new length.
                editText.setSelection(Math.min(workingString.length(), selEnd));
            }
        }
    }
}
