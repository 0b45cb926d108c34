/*
 * Filters text typed into keep-dialog cells, dropping the characters '/', '`', '?' and ':' and
 * keeping everything else; KeepValueDialog pairs it with a 26-character length filter.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

class CellInputFilter implements InputFilter {
    final KeepValueDialog owner;

    CellInputFilter(final KeepValueDialog dialog) {
        owner = dialog;
    }

    /**
     * True for any character other than those four.
     */
    private boolean isAllowedChar(char ca) {
        return !(TextUtils.equals(String.valueOf('/'), String.valueOf(ca)) || TextUtils.equals(String.valueOf('`'), String.valueOf(ca)) || TextUtils.equals(String.valueOf('?'), String.valueOf(ca)) || TextUtils.equals(String.valueOf(':'), String.valueOf(ca)));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // stays true when no chars had to be removed
        boolean keepOriginal = true;
        StringBuilder sb = new StringBuilder(end - start);
        // Example: pasting "3/4?" keeps "34" and marks the input as changed.
        for (int i = start; i < end; i++) {
            char chara = source.charAt(i);
            if (isAllowedChar(chara))
                sb.append(chara);
            else
                keepOriginal = false;
        }
        // Returning null tells the framework to accept the source unchanged, so input that needed
        // no change keeps its spans without any copying.
        if (keepOriginal)
            return null;
        else {
            // For styled sources, the kept text is wrapped again with the source's spans copied
            // onto it.
            if (source instanceof Spanned) {
                SpannableString sp = new SpannableString(sb);
                TextUtils.copySpansFrom((Spanned) source, start, sb.length(),
                        null, sp, 0);
                return sp;
            } else {
                return sb;
            }
        }
    }

}
