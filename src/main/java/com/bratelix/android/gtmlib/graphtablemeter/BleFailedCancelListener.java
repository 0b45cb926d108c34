/*
 * Cancel button of the failure dialog: disconnects the sensor, then rolls back the reconnect on
 * the activity; the AlertDialog button closes the dialog by itself.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class BleFailedCancelListener implements DialogInterface.OnClickListener {

    final BleFailedDialog dialog;

    BleFailedCancelListener(BleFailedDialog theDialog) {
        dialog = theDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.activity.disconnectSensor();
        dialog.activity.rollbackReconnect();
    }
}
