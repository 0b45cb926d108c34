/*
 * On a columns-changed broadcast, it marks the options menu dirty and resets the view to the
 * current graph mode. It then notifies the executives of each listed column id and updates the
 * action bar.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.gtmlib.dataworld.DataWorld;

class ColumnsChangedReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	ColumnsChangedReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setOptionsMenuDirty(true);

		activity.setViewState(DataWorld.getGraphMode(),
				false, true);

		// Each id in the "columnIds" extra is passed on separately.
		for (String col : intent
				.getStringArrayListExtra("columnIds")) {
			activity.notifyExecutivesColumn(col);
		}

		activity.updateActionBar();
	}
}
