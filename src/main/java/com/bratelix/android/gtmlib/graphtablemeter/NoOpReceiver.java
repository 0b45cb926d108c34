/*
 * Broadcast receiver that ignores every broadcast it gets; it holds the activity reference but
 * never uses it.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NoOpReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	NoOpReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// no-op
	}
}
