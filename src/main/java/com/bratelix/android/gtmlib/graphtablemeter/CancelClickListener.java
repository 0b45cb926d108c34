/*
 * Dismisses the dialog when its Cancel button is pressed, which runs the fragment's onDismiss
 * cleanup.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final BleSourceDialogFragment owner;


    CancelClickListener(final BleSourceDialogFragment _owner) {
        owner = _owner;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        dialogInterface.dismiss();
    }
}
