/*
 * On a columns-removed broadcast, it marks the options menu dirty and passes each removed column
 * id, with the old size, to setExecutiveValue.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ColumnsRemovedReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	ColumnsRemovedReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.setOptionsMenuDirty(true);
		// A missing "oldSize" extra gives 0.
		int oldSize = intent.getIntExtra("oldSize", 0);

		for (String col : intent
				.getStringArrayListExtra("columnIds")) {
			activity.setExecutiveValue(col, oldSize);
		}
	}
}
