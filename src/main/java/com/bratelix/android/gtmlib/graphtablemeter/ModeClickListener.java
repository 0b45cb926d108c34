/*
 * Opens a SelectHelperDialog for the column code given at construction, through the controller's
 * activity. It checks no drawer or collecting state first.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ModeClickListener implements View.OnClickListener {
    final GraphTableController owner;
    final int code;

    ModeClickListener(GraphTableController x, int columnCode) {
        owner = x;
        code = columnCode;
    }

    @Override
    public void onClick(View v) {
        SelectHelperDialog dlg = SelectHelperDialog.newInstance(code);
        owner.activity.showDialog(dlg);
    }
}
