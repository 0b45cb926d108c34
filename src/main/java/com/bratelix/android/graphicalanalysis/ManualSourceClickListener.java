/*
 * Opens the GTM screen with a manual-entry Sensor2 as the selectedDataSource extra. It then
 * finishes the type selector, so pressing Back from the GTM screen does not return to it.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Intent;
import android.view.View;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

class ManualSourceClickListener implements View.OnClickListener {
    final SourceTypeSelectorActivity activity;

    ManualSourceClickListener(SourceTypeSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Sensor2 selectedSource = new Sensor2(activity, SensorType.MANUAL);
        Intent experiment2SourceList = new Intent(activity, GtmBaseActivity.class);
        experiment2SourceList.putExtra("selectedDataSource", selectedSource);
        activity.startActivity(experiment2SourceList);
        activity.finish();
    }
}
