/*
 * Makes the cancel button of the connection-lost dialog disconnect the sensor, through the
 * activity that ConnectionLostDialog.onCreateDialog stored.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class CancelConnectionListener implements DialogInterface.OnClickListener {
    final ConnectionLostDialog owner;

    CancelConnectionListener(final ConnectionLostDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.disconnectSensor();

    }
}
