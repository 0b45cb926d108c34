/*
 * Button handler that delegates to handleRetry, the same path ConnectClickListener takes. It
 * ignores the dialog and the button index.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    final SensorErrorDialogFragment dialog;

    RetryClickListener(SensorErrorDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override public void onClick(DialogInterface dialog1, int which) {
        dialog.handleRetry();
    }
}
