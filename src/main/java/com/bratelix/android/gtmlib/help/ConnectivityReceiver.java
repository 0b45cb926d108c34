/*
 * Rewrites the Wi-Fi toggle label on the help screen each time a connectivity-change broadcast
 * arrives; HelpGwActivity registers it only between onResume and onPause.
 */
package com.bratelix.android.gtmlib.help;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bratelix.android.gtmlib.StringResources;

class ConnectivityReceiver extends BroadcastReceiver {
	final HelpGwActivity activity;

	ConnectivityReceiver(HelpGwActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to false, so the label then offers to turn Wi-Fi off.
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		activity.wifiText.setText((noConnectivity) ?
		activity.getString(StringResources.turn_on_wifi) :
		activity.getString(StringResources.turn_off_wifi));
	}
}
