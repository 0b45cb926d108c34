/*
 * Dialog for adding a helper to one graph by typing one or two x values. The graph index travels
 * in the fragment arguments under "graph_index", and the graph itself is looked up through the
 * activity's current executive. The two edit fields and the graph go to CreateHelperListener,
 * which does the parsing when OK is pressed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bratelix.android.gtmlib.R;

public class CreateHelperDialog extends GtmDialogFragment {

    public static CreateHelperDialog newInstance(int graphIndex) {
        CreateHelperDialog dialog = new CreateHelperDialog();
        Bundle args = new Bundle();
        args.putInt("graph_index", graphIndex);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        int graphIndex = getArguments().getInt("graph_index");
        // The cast requires the current executive to be a GraphTableMeter, and the index must name
        // an existing graph.
        GraphTableMeter executive = (GraphTableMeter) activity.getCurrentExecutive();
        GraphView graphView = executive.getGraph(graphIndex);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Create helper");
        ViewGroup content = (ViewGroup) getActivity().getLayoutInflater().
                inflate(R.layout.gtm_graph_create_helper_dialog, null);
        builder.setView(content);
        EditText inputX1 = (EditText) content.findViewById(R.id.graph_x1_edit);
        EditText inputX2 = (EditText) content.findViewById(R.id.graph_x2_edit);

        builder.setPositiveButton(getString(R.string.ok), new CreateHelperListener(this, inputX1, inputX2, graphView));
        // Cancel has no listener, so the button only closes the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
