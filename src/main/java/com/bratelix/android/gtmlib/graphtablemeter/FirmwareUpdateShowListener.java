/*
 * Runs once the update dialog is shown and its buttons exist. It attaches the start and cancel
 * handlers, and when the arguments say the user already asked for the update, it starts the update
 * at once and switches the dialog to the progress view.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.bratelix.android.gtmlib.StringResources;

class FirmwareUpdateShowListener implements DialogInterface.OnShowListener {
    final FirmwareUpdateDialog2 dialog;

    FirmwareUpdateShowListener(FirmwareUpdateDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dia) {
        final Button startButton = dialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button cancelButton = dialog.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        // Replacing the buttons' own click listeners keeps the dialog open on click; each handler
        // decides for itself whether to dismiss.
        startButton.setOnClickListener(new StartUpdateClickListener(this, startButton, cancelButton));
        cancelButton.setOnClickListener(new CancelUpdateClickListener(this));

        if (dialog.getArguments().getBoolean("user_wants_update")) {
            startButton.setVisibility(View.GONE);
            dialog.activity.dataWorldService.upgradeFirmware(dialog.currentVersion, dialog.updateVersion);
            dialog.alertDialog.setMessage(dialog.getString(StringResources.gw_update_in_progress, dialog.activity.getDataSource().getDisplayName()));
            dialog.alertDialog.setTitle(dialog.getString(StringResources.firmware_is_updating));
            dialog.progressBar.setVisibility(View.VISIBLE);
            dialog.progressText.setVisibility(View.VISIBLE);
            // Setting progress to 0 marks the update as started, so the start handler will not
            // start it again and the cancel handler will send a cancel request.
            dialog.progress = 0;
            dialog.progressBar.setProgress(0);
            cancelButton.setText(dialog.getString(StringResources.cancel));
            dialog.progressText.setText(dialog.getString(StringResources.gw_update_progress, String.valueOf(dialog.progress)));        }
    }

}
