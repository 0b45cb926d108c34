/*
 * Mirrors each checkbox toggle of a multi-choice dialog into a shared boolean array, which
 * LogConfirmListener later reads when the dialog is confirmed.
 */
package com.bratelix.android.sensor;

import android.content.DialogInterface;

final class LogChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final boolean[] checked;

    LogChoiceListener(boolean[] checked) {
        this.checked = checked;
    }

    @Override
        public void onClick(DialogInterface dialog, int pos, boolean isChecked) {
        checked[pos] = isChecked;
    }
}
