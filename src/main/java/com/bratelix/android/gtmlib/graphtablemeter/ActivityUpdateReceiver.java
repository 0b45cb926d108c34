/*
 * Broadcast receiver tied to one GtmBaseActivity; any broadcast it gets makes the activity hide
 * its executives, and the intent is never read.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ActivityUpdateReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	ActivityUpdateReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.hideExecutives();
	}
}
