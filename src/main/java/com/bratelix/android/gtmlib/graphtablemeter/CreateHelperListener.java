package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Turns an OK press in CreateHelperDialog into a graph helper, chosen by which fields parse as
 * doubles.
 */
class CreateHelperListener implements DialogInterface.OnClickListener {

    final CreateHelperDialog dialog;
    final EditText x1Edit, x2Edit;
    final GraphView graphView;

    CreateHelperListener(CreateHelperDialog theDialog, EditText theX1Edit, EditText theX2Edit, GraphView theGraph) {
        dialog = theDialog;
        x1Edit = theX1Edit;
        x2Edit = theX2Edit;
        graphView = theGraph;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // x1 is parsed first, so a bad x1 leaves both values null and nothing is added. For
        // example, "2.5" and "" give x1 = 2.5, x2 = null and an examine helper at 2.5, while "1"
        // and "4" give a selection helper from 1 to 4.
        Double x1 = null, x2 = null;
        try {
            x1 = Double.valueOf(x1Edit.getText().toString());
            x2 = Double.valueOf(x2Edit.getText().toString());
        } catch (NumberFormatException nfe) {
            // an unparsable entry leaves its value null
        }
        if (x1 != null && x2 != null) {
            GraphHelperSelection helper = new GraphHelperSelection(graphView.getContext(), x1, x2);
            graphView.addHelper(helper, true, true);
        } else if (x1 != null) {
            GraphHelperExamine helper = new GraphHelperExamine(graphView.getContext(), x1);
            graphView.addHelper(helper, true, true);
        }
    }
}
