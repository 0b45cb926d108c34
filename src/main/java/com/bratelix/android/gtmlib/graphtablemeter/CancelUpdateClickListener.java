/*
 * Negative-button handler for the firmware update dialog, reached through the show listener that
 * installed it.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class CancelUpdateClickListener implements View.OnClickListener {
    final FirmwareUpdateShowListener showListener;

    CancelUpdateClickListener(FirmwareUpdateShowListener showListener) {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View arg0) {
        // Progress stays null until an update starts, so a cancel is sent only once one has begun;
        // the dialog closes either way.
        if (showListener.dialog.progress != null) {
            showListener.dialog.activity.dataWorldService.cancelUpgrade();
        }
        showListener.dialog.alertDialog.dismiss();
    }
}
