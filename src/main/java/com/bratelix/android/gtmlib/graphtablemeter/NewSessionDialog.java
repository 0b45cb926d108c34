/*
 * Asks whether to start a new collection session with the data source or to go offline. The
 * positive button calls the activity's startCollection, the negative button calls stopCollection,
 * and a touch outside does not close the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;

public class NewSessionDialog extends GtmDialogFragment {
    public NewSessionDialog() {
    }

    public static NewSessionDialog newInstance() {
        NewSessionDialog dialog = new NewSessionDialog();
        dialog.setArguments(new Bundle());
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedinstanceState) {
        final GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(StringResources.new_session);
        // The source's display name fills the placeholder of the reconnect message through
        // String.format.
        alertDialogBuilder.setMessage(String.format(getString(StringResources.reconnect_source), activity.getDataSource().getDisplayName()));

        alertDialogBuilder.setPositiveButton(getString(StringResources.the_word_new), new NewSessionListener(this, activity));

        alertDialogBuilder.setNegativeButton(getString(StringResources.go_offline), new OfflineSessionListener(this, activity));

        Dialog dialog = alertDialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
