/*
 * Passes a click on a listed stream source to the activity's selectSource, using the Sensor2 given
 * at construction; this is the same call the connect and retry listeners make.
 */
package com.bratelix.android.graphicalanalysis;

import android.view.View;

import com.bratelix.android.sensor.Sensor2;

class ForgetSourceClickListener implements View.OnClickListener {
    final LQStreamSelectorActivity activity;
    final Sensor2 selectedSource;
    Sensor2 source;
    ForgetSourceClickListener(LQStreamSelectorActivity activity, Sensor2 selectedSource) {
        this.activity = activity;
        this.selectedSource = selectedSource;
        this.source = selectedSource;
    }
    @Override
    public void onClick(View view) {
        activity.selectSource(source);
    }
}
