/*
 * Handles a battery-level broadcast only while a sensor is connected. It stores the level, may
 * reset the threshold, shows any warning the activity builds, and then rebuilds the options menu.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

class BatteryLevelReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	BatteryLevelReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.isSensorConnected()) {
			// A missing "message" extra stores 101.
			activity.batteryLevel = intent.getIntExtra("message", 101);

			// Any level above 10, including the default of 101, resets the threshold to 100. At 10
			// or below, the threshold is left as it was.
			if (activity.batteryLevel > 10) {
				activity.batteryThreshold = 100;
			}

			String warningMessage = activity.getBatteryWarning();
			if (warningMessage != null) {
				Toast.makeText(activity, warningMessage, Toast.LENGTH_SHORT)
						.show();
			}

			activity.invalidateOptionsMenu();
		}
	}
}
