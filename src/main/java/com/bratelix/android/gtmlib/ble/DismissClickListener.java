/*
 * Dismisses the owning UnableToAccessSourceDialog fragment on a button click, ignoring the
 * DialogInterface and button index it receives.
 */
package com.bratelix.android.gtmlib.ble;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final UnableToAccessSourceDialog dialog;

    DismissClickListener(UnableToAccessSourceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.dismiss();
    }
}
