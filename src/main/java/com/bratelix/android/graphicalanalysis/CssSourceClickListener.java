/*
 * Forwards a tap on a source row to the owning selector activity's scanner, which is asked to
 * connect using the bound sensor's display name.
 */
package com.bratelix.android.graphicalanalysis;

import android.view.View;

import com.bratelix.android.sensor.Sensor2;

class CssSourceClickListener implements View.OnClickListener {
    final CssSourceSelectorActivity activity;
    final Sensor2 source;

    CssSourceClickListener(CssSourceSelectorActivity activity, Sensor2 source) {
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void onClick(View v) {
        activity.scanner.connectTo(source.getDisplayName());
    }
}
