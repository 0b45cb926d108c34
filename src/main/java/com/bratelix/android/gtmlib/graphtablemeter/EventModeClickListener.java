/*
 * When clicked with a data source in event mode, it queues an EventIdleHandler on the current
 * thread's message queue. The live-column switch then runs only after the pending messages drain.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.Looper;
import android.view.View;

import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

class EventModeClickListener implements View.OnClickListener {
	final GtmBaseActivity activity;

	EventModeClickListener(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.dataSource != null) {
			// Outside event mode, or without a data source, the click has no effect.
			if (DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
				// switch to the live column once the queue is idle
				Looper.myQueue().addIdleHandler(
						new EventIdleHandler(this));
			}
		}
	}
}
