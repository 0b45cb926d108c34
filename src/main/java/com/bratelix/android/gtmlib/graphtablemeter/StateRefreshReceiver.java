/*
 * On a state refresh broadcast, enables BLE details only for a connected BLE sensor. When a sensor
 * is connected, it also tells the executives to clear and updates the action bar.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateRefreshReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	StateRefreshReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final GtmBaseActivity act = activity;
		act.bleDetailsEnabled = act.isSensorConnected() && act.dataSource.isBleSource();
		if (act.isSensorConnected()) {
			act.notifyExecutivesClear();
			act.updateActionBar();
		}
	}
}
