/*
 * Retry button of the connection-lost dialog. It delegates to
 * ConnectionLostDialog.retryConnection, which disconnects and then reconnects the sensor.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class RetryListener implements DialogInterface.OnClickListener {
    final ConnectionLostDialog owner;

    RetryListener(final ConnectionLostDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.retryConnection();
    }
}
