/*
 * After the details dialog is shown, swaps its positive and negative button handlers for ones that
 * keep it open unless their own conditions hold. It holds the fragment, dialog and activity so
 * those handlers can reach all three through their owner reference.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {

    final DeviceDetailsDialog fragment;
    final AlertDialog dialog;
    final GtmBaseActivity activity;

    DialogShowListener(DeviceDetailsDialog fragment, AlertDialog dialog,
            GtmBaseActivity activity) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.activity = activity;
    }

    /**
     * AlertDialog buttons can only be fetched once the dialog is created, which is why this runs
     * from the show callback.
     */
    @Override public void onShow(DialogInterface dialog1) {
        // replace the default button handlers, which would always dismiss the dialog
        
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(new ConfirmClickListener(this));
        
        // The negative button dismisses only when nothing is busy, pending or changed; see
        // DismissClickListener2.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        .setOnClickListener(new DismissClickListener2(this));
    }

}
