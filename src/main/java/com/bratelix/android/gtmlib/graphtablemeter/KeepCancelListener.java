/*
 * Cancel button of the keep dialog: clears the pending cell map so that no edited value is
 * written, then dismisses without saving.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class KeepCancelListener implements DialogInterface.OnClickListener {
    final KeepValueDialog owner;

    KeepCancelListener(final KeepValueDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.cellViews.clear();
        owner.dismiss();
    }
}
