/*
 * Handles a click on a y-axis drawer item. It shows the prediction for the stored graph code,
 * passing null, but only while the drawer is open and the activity is not collecting.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

/**
 * Click listener for the drawer.
 */
class ItemClickListener implements View.OnClickListener {
    final GraphTableController controller;
    final int code;

    ItemClickListener(GraphTableController parent, int type) {
        controller = parent;
        code = type;
    }

    @Override
    public void onClick(View v) {
        if (controller.yAxisDrawerOpen && !controller.activity.isCollecting()) {
            controller.showPredictionForGraph(code, null);
        }
    }
}
