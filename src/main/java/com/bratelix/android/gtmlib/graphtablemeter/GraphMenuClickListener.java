/*
 * Opens the x-axis choice dialog for the graph at index, but only while no graph is selected. It
 * closes the drawer first, then shows the dialog through the activity.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class GraphMenuClickListener implements View.OnClickListener {
    final GraphTableMeter gtm;
    final int index;

    GraphMenuClickListener(GraphTableMeter gtm, int index) {
        this.gtm = gtm;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        if (!gtm.hasSelectedGraph()
                ) {
            gtm.closeDrawerIfOpen();

            XAxisChoiceDialog dialog = XAxisChoiceDialog.newInstance(index);
            gtm.activity.showDialog(dialog);
        }
    }

}
