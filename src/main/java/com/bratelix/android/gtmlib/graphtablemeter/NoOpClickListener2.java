/*
 * A dialog button listener whose onClick ignores the click, so the button only closes the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

/** Does nothing when clicked */

class NoOpClickListener2 implements DialogInterface.OnClickListener {
    final GwCalibrationDialogFragment owner;

    NoOpClickListener2(GwCalibrationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

}
