/*
 * When the dialog's OK button is pressed, rebuilds the enabled logging categories from the shared
 * checkbox array.
 */
package com.bratelix.android.sensor;

import android.content.DialogInterface;

final class LogConfirmListener implements DialogInterface.OnClickListener {
    final int count;
    final boolean[] checked;

    LogConfirmListener(int count, boolean[] checked) {
        this.count = count;
        this.checked = checked;
    }

    @Override
        public void onClick(DialogInterface dialog, int which) {

        // Clearing first makes unchecked rows end up disabled; row i maps to the LogCategory with
        // ordinal i, so count must not exceed the enum's size.
        LogSettings.enabledLogs.clear();

        for (int i = 0; i < count; i++) {
            if (checked[i]) {
                LogCategory category = LogCategory.values()[i];
                LogSettings.enabledLogs.add(category);
            }
        }
    }
}
