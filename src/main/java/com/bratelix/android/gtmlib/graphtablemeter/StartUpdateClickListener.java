/*
 * Handles the positive button of the update dialog. On the first click it hides the button, asks
 * the data world service to upgrade from the current to the target version, and switches the
 * dialog to its progress view with Cancel. Progress becomes 0, which the cancel handler and any
 * later click read.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.widget.Button;

import com.bratelix.android.gtmlib.StringResources;

class StartUpdateClickListener implements View.OnClickListener {
    final FirmwareUpdateShowListener showListener;
    final Button confirmButton;
    final Button cancelButton;

    StartUpdateClickListener(FirmwareUpdateShowListener showListener,
            Button confirmButton, Button cancelButton) {
        this.showListener = showListener;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public void onClick(View view) {
        // start the update unless it has already started
        if (showListener.dialog.progress == null) {
            // Hidden at once so the prompt cannot be tapped again while the request is sent.
            this.confirmButton.setVisibility(View.GONE);
            showListener.dialog.activity.dataWorldService.upgradeFirmware(showListener.dialog.currentVersion, showListener.dialog.updateVersion);
            showListener.dialog.alertDialog.setMessage(showListener.dialog.getString(StringResources.gw_update_in_progress, showListener.dialog.activity.getDataSource().getDisplayName()));
            showListener.dialog.alertDialog.setTitle(showListener.dialog.getString(StringResources.firmware_is_updating));
            showListener.dialog.progressBar.setVisibility(View.VISIBLE);
            showListener.dialog.progressText.setVisibility(View.VISIBLE);
            // From here on the cancel handler sends a cancellation instead of only closing the
            // dialog.
            showListener.dialog.progress = 0;
            showListener.dialog.progressBar.setProgress(0);
            cancelButton.setText(showListener.dialog.getString(StringResources.cancel));
            showListener.dialog.progressText.setText(showListener.dialog.getString(StringResources.gw_update_progress, String.valueOf(showListener.dialog.progress)));
        }
    }
}
