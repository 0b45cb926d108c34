/*
 * Handles a broadcast that carries a DdsRecord. A photogate record switches the data source to a
 * GW_LINK sensor, marks it connected and reinitializes the service with the record. Any other
 * record is selected through trySwitchDataViaLabel.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DdsRecord;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;

class DdsRecordReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	DdsRecordReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final GtmBaseActivity act = activity;
		// The record is dereferenced on the next line, so the intent must carry ExtraDdsRecord.
		final DdsRecord record = (DdsRecord) intent.getParcelableExtra("ExtraDdsRecord");
		final boolean selectRecord = !record.photogate;

		if (!selectRecord) {
					act.dataSource.setSensorType(SensorType.GW_LINK);
					act.pendingFlag = true;
					act.setSensorActive(true);

					// Stored data, hints and graph mode are reset only on a fresh connection, not
					// while reconnecting.
					if (!act.reconnecting) {
						DataWorld.clearAll();
						act.setHintState(false, false);
						DataWorld.setGraphMode(DisplayMode.GRAPH_1);
					}

					act.dataSource.setConnected(true);
					act.dataWorldService.reinitializeWithFlag(act.dataSource, true, record, activity);
				}
			 else if (selectRecord && record != null) {
				act.trySwitchDataViaLabel(null, record, true);
		}

		act.updateActionBar();
	}
}
