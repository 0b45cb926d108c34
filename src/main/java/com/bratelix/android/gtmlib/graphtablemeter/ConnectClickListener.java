/*
 * Dialog button handler that delegates to the fragment's handleRetry and ignores which dialog and
 * button fired it.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class ConnectClickListener implements DialogInterface.OnClickListener {

    final SensorErrorDialogFragment dialog;

    ConnectClickListener(SensorErrorDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override public void onClick(DialogInterface dialog1, int which) {
            dialog.handleRetry();
        }

}
