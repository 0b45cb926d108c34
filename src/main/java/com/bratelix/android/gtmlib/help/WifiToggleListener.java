/*
 * Forwards a tap on the Wi-Fi label to HelpGwActivity.toggleWifi, which flips Wi-Fi and updates
 * the label.
 */
package com.bratelix.android.gtmlib.help;

import android.view.View;

class WifiToggleListener implements View.OnClickListener {
	final HelpGwActivity activity;

	WifiToggleListener(HelpGwActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.toggleWifi();
	}
}
