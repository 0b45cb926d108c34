/*
 * Opens the prediction view for the graph at index. It does so only while the drawer is open and
 * no collection is running; any other click does nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class GraphPlotClickListener implements View.OnClickListener {

    final GraphTableMeter gtm;
    final int index;

    GraphPlotClickListener(GraphTableMeter gtm, int index) {
        this.gtm = gtm;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        if (gtm.drawerOpen && !gtm.activity.isCollecting())
            gtm.showPrediction(index, null);
    }
}
