/*
 * Handles a pick in SelectHelperDialog: the row position indexes the graph's helper list, and the
 * chosen helper's key and the graph index open a CurveFitDialog before the list is dismissed. This
 * relies on the helper list not changing between showing the list and the click.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class SelectHelperListener implements DialogInterface.OnClickListener {

    final SelectHelperDialog dialog;
    final GraphView graphView;
    final int graphIndex;
    final GtmBaseActivity activity;

    SelectHelperListener(SelectHelperDialog theDialog, GraphView theGraph, int index, GtmBaseActivity act) {
        dialog = theDialog;
        graphView = theGraph;
        graphIndex = index;
        activity = act;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        final GraphHelper helper = graphView.getHelpers().get(i);

        CurveFitDialog curveDialog = CurveFitDialog.newInstance(graphIndex, helper.getKey());
        activity.showDialog(curveDialog);
        dialogInterface.dismiss();
    }

}
