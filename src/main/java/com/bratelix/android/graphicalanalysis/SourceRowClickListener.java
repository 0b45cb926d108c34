/*
 * Click handler for a source row that opens GtmBaseActivity with the chosen Sensor2 passed as the
 * selectedDataSource extra.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Intent;
import android.view.View;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;

/**
 * The listener for all the clicks.
 *
 */
class SourceRowClickListener implements View.OnClickListener {
  final GwSourceSelectorActivity activity;
  final Sensor2 source;
  Sensor2 selectedSource;

  SourceRowClickListener(GwSourceSelectorActivity activity, Sensor2 source) {
      this.activity = activity;
      this.source = source;
      this.selectedSource = source;
  }

  @Override
  public void onClick(View v) {
    Intent i = new Intent(activity, GtmBaseActivity.class);
    i.putExtra("selectedDataSource", selectedSource);
    activity.startActivity(i);
    // The selector finishes after starting the next screen, so it does not stay on the back stack
    // behind it.
    activity.finish();

  }
}
