/*
 * Receives the local "sourceConnected" broadcast that HelpGwActivity registers while resumed, and
 * only writes a log entry through that activity.
 */
package com.bratelix.android.gtmlib.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReconnectReceiver extends BroadcastReceiver {
	final HelpGwActivity activity;

	ReconnectReceiver(HelpGwActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.logEvent("CONNECTED AGAIN");
	}
}
