/*
 * Rebinds the heart rate source's data set ids to the data set named in the broadcast's message
 * extra. A column in group 111 sets the static heartRateDataSetId and one in group 777 sets
 * DataSource.baseGroupId, and every column's meter is moved.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

class SensorNameReceiver extends BroadcastReceiver {
    final GoWirelessHeartRateSource sensor;

    SensorNameReceiver(GoWirelessHeartRateSource sensor) {
        this.sensor = sensor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String dataSetId = intent.getStringExtra("message");
        // Cleared first so the list ends with exactly two ids, time then heart rate; when no
        // column matches, the old static ids are reused.
        sensor.dataSetIds.clear();
        List<String> ids = DataWorld.findDataSet(dataSetId).copyColumnIds();
        for (String id : ids) {
            DataColumn2 dc2 = DataWorld.getColumn(id);
            String groupId = dc2.getGroupId();
            if (groupId.equals("111")) {
                GoWirelessHeartRateSource.heartRateDataSetId = dc2.getUniqueId();
            } else  if (groupId.equals("777")) {
                DataSource.baseGroupId = dc2.getUniqueId();
            }
            DataWorld.moveMeterBefore(id);
        }
        sensor.dataSetIds.add(DataSource.baseGroupId);
        sensor.dataSetIds.add(GoWirelessHeartRateSource.heartRateDataSetId);
    }
}
