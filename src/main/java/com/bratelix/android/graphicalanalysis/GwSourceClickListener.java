/*
 * Opens the GW source selector and finishes the type selector when the constructor was told the
 * device can use it. Otherwise it only shows a long toast from the no_ble_radio string, and the
 * user stays on the current screen.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

class GwSourceClickListener implements View.OnClickListener {

    final SourceTypeSelectorActivity activity;
    final boolean gwAvailable;

    GwSourceClickListener(SourceTypeSelectorActivity activity, boolean gwAvailable) {
        this.activity = activity;
        this.gwAvailable = gwAvailable;
    }

    @Override
    public void onClick(View v) {
        if (gwAvailable) {
            Intent intent = new Intent(activity, GwSourceSelectorActivity.class);
            activity.startActivity(intent);
            activity.finish();
        } else {
            String lk = activity.getString(R.string.no_ble_radio);
            Toast.makeText(activity, lk, Toast.LENGTH_LONG).show();
        }
    }
}
