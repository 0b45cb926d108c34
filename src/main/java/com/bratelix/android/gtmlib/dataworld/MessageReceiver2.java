/*
 * Broadcast receiver that switches the temperature source to the data set named in the intent's
 * "message" extra. It restarts relative time, points the static temperature and time column ids at
 * that set's columns, and rebuilds the source's data set id list from those two ids.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class MessageReceiver2 extends BroadcastReceiver {
    final GwtTemperatureSource device;
    MessageReceiver2(GwtTemperatureSource source) {
        device = source;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");

        device.sampleStartTime = 0;
        device.dataSetIds.clear();

        for (String s : DataWorld.findDataSet(message).copyColumnIds()) {
            DataColumn2 column = DataWorld.getColumn(s);
            String groupId = column.getGroupId();
            // Group 111 supplies the temperature column id and group 777 the time column id. If
            // several columns share a group, the last one wins.
            if (groupId.equals("111") && (!TextUtils.equals(column.getUniqueId(), GwtTemperatureSource.temperatureSetId)))
            {
                GwtTemperatureSource.temperatureSetId = column.getUniqueId();
            }
            if (groupId.equals("777") && (!TextUtils.equals(column.getUniqueId(), DataSource.baseGroupId)))
                DataSource.baseGroupId = column.getUniqueId();
            DataWorld.moveMeterBefore(s);
        }

        device.dataSetIds.add(GwtTemperatureSource.temperatureSetId);
        device.dataSetIds.add(DataSource.baseGroupId);
    }
}
