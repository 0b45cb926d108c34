/*
 * Opens a CreateHelperDialog for the column code given at construction, through the controller's
 * activity. It does no drawer or collecting check first.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class UnitsClickListener implements View.OnClickListener {
    final GraphTableController owner;
    final int code;

    UnitsClickListener(GraphTableController x, int columnCode) {
        owner = x;
        code = columnCode;
    }

    @Override
    public void onClick(View v) {
        CreateHelperDialog dlg = CreateHelperDialog.newInstance(code);
        owner.activity.showDialog(dlg);
    }
}
