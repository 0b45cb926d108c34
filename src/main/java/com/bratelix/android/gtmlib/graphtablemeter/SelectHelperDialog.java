/*
 * List dialog that lets the user pick one helper of a graph; the choice goes to
 * SelectHelperListener together with the graph, its index and the activity.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.R;

public class SelectHelperDialog extends GtmDialogFragment {

    public static SelectHelperDialog newInstance(int graphIndex) {
        SelectHelperDialog dialog = new SelectHelperDialog();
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
        // Items are built in the order of getHelpers, so the position the list reports is the
        // helper's index; for example, the third row, "Helper 2 ...", maps to getHelpers().get(2).
        // With no helpers the list is empty and only Cancel is shown.
        CharSequence[] items = new CharSequence[graphView.getHelpers().size()];
        for (int i = 0; i < graphView.getHelpers().size(); i++) {
            items[i] = "Helper " + i + " " + graphView.getHelpers().get(i).getText();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select helper");
        builder.setItems(items, new SelectHelperListener(this, graphView, graphIndex, activity));
        builder.setNegativeButton(getString(R.string.cancel), null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
