/*
 * When the dialog is shown, replaces the click listener of its positive button with a
 * SaveClickListener. That listener decides whether to save and close, so a click no longer always
 * closes the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

/** Modify save button behavior */
class PositiveButtonOnShowListener implements DialogInterface.OnShowListener {
    final GwCalibrationDialogFragment owner;
    final AlertDialog dialog;

    PositiveButtonOnShowListener(GwCalibrationDialogFragment owner, AlertDialog dlg) {
        this.owner=owner;
        this.dialog = dlg;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The button is fetched here, in onShow, because AlertDialog creates it only when the
        // dialog is shown.
        Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(new SaveClickListener(this));
    }
}
