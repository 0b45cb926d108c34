/*
 * Positive-button handler for the Bluetooth-disabled case. It captures the sensor name and address
 * when built and passes them to the activity's startConnection on click, using the activity field
 * that the fragment sets in onCreateDialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class ReconnectClickListener implements DialogInterface.OnClickListener {

    final SensorErrorDialogFragment dialog;
    final String sensorName;
    final String sensorAddress;

    ReconnectClickListener(SensorErrorDialogFragment owner, String sensorName, String sensorAddress) {
        this.dialog = owner;
        this.sensorName = sensorName;
        this.sensorAddress = sensorAddress;
    }

    @Override public void onClick(DialogInterface dialog1, int which) {
        dialog.activity.startConnection(sensorName,
                sensorAddress);
    }
}
