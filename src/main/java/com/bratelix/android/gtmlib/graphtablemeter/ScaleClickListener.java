/*
 * Opens a DisplayHelpersDialog for the column code given at construction, through the controller's
 * activity. The click is not gated on drawer or collecting state.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ScaleClickListener implements View.OnClickListener {
    final GraphTableController owner;
    final int code;

    ScaleClickListener(GraphTableController x, int columnCode) {
        owner = x;
        code = columnCode;
    }

    @Override
    public void onClick(View v) {
        DisplayHelpersDialog dlg = DisplayHelpersDialog.newInstance(code);
        owner.activity.showDialog(dlg);
    }
}
