/*
 * On a data-reset broadcast, hides the progress indicator if it is showing and marks DataWorld as
 * unchanged.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.gtmlib.dataworld.DataWorld;

class DataResetReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	DataResetReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.isProgressShowing()) {
			activity.hideProgress();
		}

		// Runs whether or not progress was showing.
		DataWorld.setChanged(false);
	}
}
