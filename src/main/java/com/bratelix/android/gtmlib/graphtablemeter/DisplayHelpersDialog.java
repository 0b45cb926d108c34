/*
 * Read-only dialog that lists the helpers of one graph, which it finds through the activity's
 * current executive using the "graphIndex" argument.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.R;

public class DisplayHelpersDialog extends GtmDialogFragment {

    public static DisplayHelpersDialog newInstance(int graphIndex) {
        DisplayHelpersDialog dialog = new DisplayHelpersDialog();
        Bundle args = new Bundle();
        args.putInt("graphIndex", graphIndex);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        int graphIndex = getArguments().getInt("graphIndex");
        GraphTableMeter executive = (GraphTableMeter) activity.getCurrentExecutive();
        GraphView graphView = executive.getGraph(graphIndex);

        // Each helper appends its own description to one shared builder, so the message follows
        // the order of the helper list. With no helpers the message is empty and only the Cancel
        // button is shown.
        StringBuilder msg = new StringBuilder();
        for (GraphHelper helper : graphView.getHelpers()) {
            helper.appendDescription(activity, graphView, msg);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Display helpers");
        builder.setMessage(msg.toString());
        builder.setNegativeButton(getString(R.string.cancel), null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
