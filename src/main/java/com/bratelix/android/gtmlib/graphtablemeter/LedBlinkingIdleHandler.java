/*
 * Once the message queue goes idle, shows a long toast with the led_is_blinking_check_device
 * string.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.MessageQueue;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;

class LedBlinkingIdleHandler implements MessageQueue.IdleHandler {
	final GtmBaseActivity activity;

	LedBlinkingIdleHandler(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean queueIdle() {
		Toast.makeText(activity,
				activity.getString(StringResources.led_is_blinking_check_device),
				Toast.LENGTH_LONG).show();
		// Returning false removes the handler, so each registration shows one toast.
		return false;
	}
}
