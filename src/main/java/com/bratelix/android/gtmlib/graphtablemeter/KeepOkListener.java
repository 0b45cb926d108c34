/*
 * OK button of the keep dialog: writes every edited cell to the data set and closes through
 * saveAndClose.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class KeepOkListener implements DialogInterface.OnClickListener {
    final KeepValueDialog owner;

    KeepOkListener(final KeepValueDialog dialog) {
        owner = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveAndClose(null);
    }
}
