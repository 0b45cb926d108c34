/*
 * Handles Try Again after a failed firmware update. It hides the button, puts the dialog back into
 * its progress view at 0 percent and asks the data world service to upgrade again with the same
 * current and target versions.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.widget.Button;

import com.bratelix.android.gtmlib.StringResources;

class RetryUpdateClickListener implements View.OnClickListener {
    final FirmwareUpdateDialog2 dialog;
    final Button tryButton, cancelButton;

    RetryUpdateClickListener(FirmwareUpdateDialog2 dialog, Button tryButton,
            Button cancelButton) {
        this.dialog = dialog;
        this.tryButton = tryButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public void onClick(View arg0) {
        tryButton.setVisibility(View.GONE);
        // Unlike the start path, this message names the device itself rather than the source's
        // display name.
        dialog.alertDialog.setMessage(dialog.getString(StringResources.gw_update_in_progress, dialog.activity.getDataSource().getDevice().getName()));
        dialog.alertDialog.setTitle(dialog.getString(StringResources.firmware_is_updating));
        dialog.progressBar.setVisibility(View.VISIBLE);
        dialog.progressText.setVisibility(View.VISIBLE);
        dialog.progress = 0;
        dialog.progressBar.setProgress(0);

        cancelButton.setText(dialog.getString(StringResources.cancel));
        dialog.progressText.setText(dialog.getString(StringResources.gw_update_progress, String.valueOf(dialog.progress)));
        // The request is sent only after the view is reset, so progress reported afterwards lands
        // on a bar already at 0.
        dialog.activity.dataWorldService.upgradeFirmware(dialog.currentVersion, dialog.updateVersion);
    }
}
