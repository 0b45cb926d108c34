/*
 * Once the message queue goes idle, shows a long toast with the ble_battery_remaining string,
 * formatted with the activity's batteryLevel field.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.annotation.SuppressLint;
import android.os.MessageQueue;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;

class BatteryIdleHandler implements MessageQueue.IdleHandler {
	final GtmBaseActivity activity;

	BatteryIdleHandler(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	@SuppressLint("StringFormatMatches")
	public boolean queueIdle() {
		Toast.makeText(activity,activity.getString(StringResources.ble_battery_remaining, activity.batteryLevel), Toast.LENGTH_LONG).show();
		// Returning false removes this handler after it runs, so each registration shows the toast
		// once.
		return false;
	}
}
