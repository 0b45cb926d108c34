/*
 * Positive-button handler of the new-session dialog; whatever button index or dialog is passed, it
 * starts collection on the activity held since construction.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class NewSessionListener implements DialogInterface.OnClickListener {
    final NewSessionDialog dialog;
    final GtmBaseActivity activity;

    NewSessionListener(NewSessionDialog dialog, GtmBaseActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        activity.startCollection();
    }
}
