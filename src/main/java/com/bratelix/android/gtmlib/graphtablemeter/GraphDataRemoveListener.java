/*
 * Removes one helper from the graph when its dialog button is clicked, then calls
 * setOptionsMenuDirty(true) on the owning dialog's activity. The clicked button and its index are
 * ignored.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class GraphDataRemoveListener implements DialogInterface.OnClickListener {

    final CurveFitDialog owner;
    final GraphView graphView;
    final GraphHelper item;

    GraphDataRemoveListener(CurveFitDialog owner, GraphView graphView, GraphHelper item) {
        this.owner = owner;
        this.graphView = graphView;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        graphView.removeHelper(item);
        owner.activity.setOptionsMenuDirty(true);
    }
    
}
