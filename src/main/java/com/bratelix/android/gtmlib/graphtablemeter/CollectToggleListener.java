/*
 * Flips collection on or off when clicked, but only if the activity has a data source. Unlike
 * CollectClickListener, it locks no orientation and shows no hint.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class CollectToggleListener implements View.OnClickListener {
	final GtmBaseActivity activity;

	CollectToggleListener(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (activity.dataSource != null) {
			activity.setCollectionActive(!activity.isCollecting());
			LogSettings.log(LogCategory.Graph, null, "set collecting1");
		}
	}
}
