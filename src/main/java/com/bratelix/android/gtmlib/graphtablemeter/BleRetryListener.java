/*
 * Retry button of the failure dialog: it opens a fresh BleConnectingDialog for the same sensor,
 * which registers its receiver again, starts a new scan and restarts the timeout.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class BleRetryListener implements DialogInterface.OnClickListener {

    final BleFailedDialog dialog;
    final String sensorName, sensorAddress;

    BleRetryListener(BleFailedDialog theDialog, String name, String address) {
        dialog = theDialog;
        sensorName = name;
        sensorAddress = address;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        BleConnectingDialog connectingDialog = BleConnectingDialog.newInstance(sensorName, sensorAddress);
        dialog.activity.showDialog(connectingDialog);
    }

}
