/*
 * Neutral button of the failure dialog, under both its restart and enable labels: it hands the
 * sensor name and address back to the activity's startConnection.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class BleRestartListener implements DialogInterface.OnClickListener {

    final BleFailedDialog  dialog;
    final String sensorName, sensorAddress;

    BleRestartListener(BleFailedDialog theDialog, String name, String address) {
        dialog = theDialog;
        sensorName = name;
        sensorAddress = address;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.activity.startConnection(sensorName, sensorAddress);
    }
}
