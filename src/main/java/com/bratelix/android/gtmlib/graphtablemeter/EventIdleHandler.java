/*
 * When the queue goes idle while collection runs, selects the live column and shows the collect
 * hint. Otherwise it does nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.MessageQueue;

class EventIdleHandler implements MessageQueue.IdleHandler {
	final EventModeClickListener owner;

	EventIdleHandler(EventModeClickListener owner) {
		this.owner = owner;
	}

	@Override
	public boolean queueIdle() {
		if (owner.activity.isCollecting()) {
			owner.activity.selectLiveColumn();

			// show collect hint
			owner.activity.setHintState(true, true);
		}

		// Returning false unregisters the handler after one run.
		return false;
	}
}
