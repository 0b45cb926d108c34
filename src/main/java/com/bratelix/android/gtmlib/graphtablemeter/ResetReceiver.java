/*
 * On any broadcast it receives, refreshes the activity's executives, using neither the intent's
 * action nor its extras.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ResetReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	ResetReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.refreshExecutives();
	}
}
