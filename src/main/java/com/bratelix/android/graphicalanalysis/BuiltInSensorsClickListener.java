/*
 * Opens the GTM screen with a built-in-sensors Sensor2 passed as the selectedDataSource extra. It
 * then finishes the type selector so that pressing Back does not return to it.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Intent;
import android.view.View;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

class BuiltInSensorsClickListener implements View.OnClickListener {
    final SourceTypeSelectorActivity activity;

    BuiltInSensorsClickListener(SourceTypeSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Sensor2 selectedSource = new Sensor2(activity, SensorType.BUILT_IN_SENSORS);
        Intent gtm = new Intent(activity, GtmBaseActivity.class);
        gtm.putExtra("selectedDataSource", selectedSource);
        activity.startActivity(gtm);
        activity.finish();
    }
}
