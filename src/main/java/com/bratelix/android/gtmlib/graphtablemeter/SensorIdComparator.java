/*
 * Orders sensor id strings by the positions of their DataWorld columns, so sorting a list of ids
 * follows the column order.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import java.util.Comparator;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

class SensorIdComparator implements Comparator {
	final GtmBaseActivity activity;

	SensorIdComparator(GtmBaseActivity activity) {
		this.activity = activity;
	}

	public int compareSensors(String sensorId1, String sensorId2) {
		// order by column position
		DataColumn2 col1 = DataWorld.getColumn(sensorId1);
		DataColumn2 col2 = DataWorld.getColumn(sensorId2);

		// For columns at positions 2 and 5 this gives -3, so the first id sorts before the second.
		return col1.getPosition() - col2.getPosition();
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Both arguments are cast to String.
		return compareSensors((String) lhs, (String) rhs);
	}
}
