/*
 * Handles a configuration broadcast whose "message" extra names the data set holding the time
 * column. It scans that data set's columns, taking the unique ids of those whose group id matches
 * fixed values as the pH, potential and base group ids, and calls moveMeterBefore for each. It
 * then rebuilds the owner's dataSetIds as the base group id followed by the pH or potential id,
 * chosen by the owner's source type.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.sensor.SensorType;

import java.util.List;

class ConfigMessageReceiver extends BroadcastReceiver {
	final BleDataWorld owner;
	ConfigMessageReceiver(final BleDataWorld owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		BleDataWorld.TIME_COLUMN_ID = intent.getStringExtra("message");
		// Cleared first so the list ends with exactly the two ids added below.
		owner.dataSetIds.clear();

		DataSet set = DataWorld.findDataSet(BleDataWorld.TIME_COLUMN_ID);
		List<String> ids = set.copyColumnIds();

		for (String id : ids) {
			DataColumn2 c = DataWorld.getColumn(id);
			String groupId = c.getGroupId();
			if (groupId.equals("111")) {
				BleDataWorld.PH_COLUMN_ID = c.getUniqueId();
			} else if (groupId.equals(BleDataWorld.MILLIVOLTS_COLUMN_ID)) {
				BleDataWorld.POTENTIAL_COLUMN_ID = c.getUniqueId();
			} else if (groupId.equals("777")) {
				DataSource.baseGroupId = c.getUniqueId();
			}

			DataWorld.moveMeterBefore(id);

		}

		owner.dataSetIds.add(DataSource.baseGroupId);
		// If no column matched a group id, the static value assigned earlier is added unchanged.
		owner.dataSetIds.add(owner.getSourceType().equals(SensorType.GWEA_PH) ? BleDataWorld.PH_COLUMN_ID : BleDataWorld.POTENTIAL_COLUMN_ID);
	}
}
