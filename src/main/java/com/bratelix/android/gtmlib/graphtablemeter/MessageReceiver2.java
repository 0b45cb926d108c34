/*
 * Shows the activity's progress indicator with the broadcast's message extra as its text; a
 * missing extra passes null.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MessageReceiver2 extends BroadcastReceiver {
	final GtmBaseActivity activity;

	MessageReceiver2(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		activity.showProgress(message);
	}
}
