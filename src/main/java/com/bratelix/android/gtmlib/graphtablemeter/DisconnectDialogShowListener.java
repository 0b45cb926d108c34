/*
 * Holds the fragment, dialog, activity and source so the disconnect handler can reach them all.
 * Once the dialog is shown, it attaches that handler to the positive button.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bratelix.android.sensor.Sensor2;

class DisconnectDialogShowListener implements DialogInterface.OnShowListener {
    final DisconnectDialogFragment fragment;
    final AlertDialog dialog;
    final GtmBaseActivity activity;
    final Sensor2 source;

    DisconnectDialogShowListener(DisconnectDialogFragment disconnectDialogFragment, AlertDialog dialog, GtmBaseActivity activity, Sensor2 source) {
        this.fragment = disconnectDialogFragment;
        this.dialog = dialog;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // AlertDialog.getButton returns null until the dialog has been shown, so the listener is
        // attached here rather than in onCreateDialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DisconnectClickListener(this));
    }

}
