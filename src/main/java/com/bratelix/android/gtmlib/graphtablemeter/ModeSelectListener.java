/*
 * Opens a GraphOptionsDialogFragment for the stored code through the controller's activity, but
 * only while the y-axis drawer is open. Clicks while the drawer is closed do nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ModeSelectListener implements View.OnClickListener {
    final GraphTableController controller;
    final int code;

    ModeSelectListener(GraphTableController parent, int type) {
        controller = parent;
        code = type;
    }

    @Override
    public void onClick(View v) {
        if (controller.yAxisDrawerOpen) {
            GraphOptionsDialogFragment dlg = GraphOptionsDialogFragment.newInstance(code);
            controller.activity.showDialog(dlg);
        }
    }
}
