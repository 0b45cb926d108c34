/*
 * Builds an alert whose title is the supplied message. It offers two choices: append data
 * (negative button, AppendDataListener) or start a new data set (positive button,
 * NewDataSetListener).
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;

public class AppendOrNewDialog extends GtmDialogFragment {

    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    public static AppendOrNewDialog newInstance(String message) {
        AppendOrNewDialog f = new AppendOrNewDialog();

        // Supply the message as an argument.
        Bundle args = new Bundle();
        // The message travels in the arguments bundle, so onCreateDialog can read it back even
        // when the fragment is recreated.
        args.putString(ARG_MESSAGE, message);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final GtmBaseActivity activity = (GtmBaseActivity) this.getActivity();
        builder.setTitle(getArguments().getString(ARG_MESSAGE));

        builder.setNegativeButton(getString(StringResources.append), new AppendDataListener(this, activity));
        builder.setPositiveButton(getString(StringResources.new_data_set), new NewDataSetListener(this));
        AlertDialog dialog = builder.create();
        // A touch outside the dialog does not close it, so the user picks one of the two buttons.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
