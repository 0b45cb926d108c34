/*
 * Cancel button of the connecting dialog: it rolls back the reconnect on the activity, then
 * dismisses the dialog, whose onDismiss stops the timer, scan and receiver.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class BleConnectingCancelListener implements DialogInterface.OnClickListener {

    final BleConnectingDialog dialog;

    BleConnectingCancelListener(BleConnectingDialog theDialog) {
        dialog = theDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.activity.rollbackReconnect();
        dialog.dismiss();
    }
}
