/*
 * On every click, shows the CreateHelperDialog for the graph at index through the activity, with
 * no check of drawer or selection state.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class GraphTypeClickListener implements View.OnClickListener {

    final GraphTableMeter gtm;
    final int index;

    GraphTypeClickListener(GraphTableMeter gtm, int index) {
        this.gtm = gtm;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        CreateHelperDialog dlog = CreateHelperDialog.newInstance(index);
        gtm.activity.showDialog(dlog);

    }
}
