/*
 * Each click on a source-backed view flips collection. When the click starts collection from a
 * real-time source, it pins the screen to its current orientation and shows the collect hint.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class CollectClickListener implements View.OnClickListener {
	final GtmBaseActivity activity;

	CollectClickListener(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.dataSource != null) {
			LogSettings.log(LogCategory.Graph, null, "setcollecting");
			activity.setCollectionActive(!activity.isCollecting());

			// isCollecting is read after the toggle, so this branch runs only when the click
			// turned collection on.
			if (activity.isCollecting()) {
				// collection started; in real-time mode, lock the screen
				// orientation
				if (activity.dataSource.isRealTime())
				{
					// savedOrientation keeps the earlier requested orientation, and
					// orientationLocked marks that it was replaced.
					activity.savedOrientation = activity
							.getRequestedOrientation();
					activity.setRequestedOrientation(GraphUtils
							.getCurrentOrientation(activity));
					activity.orientationLocked = true;
				}

				activity.setHintState(true, true);
			}
		}
	}
}
