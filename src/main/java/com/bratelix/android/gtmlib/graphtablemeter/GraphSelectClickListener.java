/*
 * Opens the graph options dialog for the graph at index through the activity; clicks made while
 * the drawer is closed are ignored.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class GraphSelectClickListener implements View.OnClickListener {

    final GraphTableMeter gtm;
    final int index;


    GraphSelectClickListener(GraphTableMeter gtm, int index) {
        this.gtm = gtm;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        // only show the graph options while the drawer is open
        if (gtm.drawerOpen) {
            // The stored index is passed on, so the dialog acts on the graph this listener was
            // created for.
            GraphOptionsDialogFragment dlog = GraphOptionsDialogFragment.newInstance(index);
            gtm.activity.showDialog(dlog);
        }

    }
}
