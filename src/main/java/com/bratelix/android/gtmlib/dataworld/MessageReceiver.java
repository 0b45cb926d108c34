/*
 * Reacts to a broadcast naming a data set in its "message" extra by rebinding the owner to that
 * set's columns and restarting its sample clock.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

class MessageReceiver extends BroadcastReceiver {
    final GwtBleSource owner;

    MessageReceiver(GwtBleSource arg1) {
        super();
        this.owner = arg1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Zeroing sampleStartTime makes the next collected packet in GattCallback set a new start
        // and clear both columns.
        this.owner.sampleStartTime = 0L;
        this.owner.dataSetIds.clear();
        for (String columnId : (List<String>) DataWorld.findDataSet(intent.getStringExtra("message")).copyColumnIds()) {
            DataColumn2 column = DataWorld.getColumn(columnId);
            String groupId = column.getGroupId();
            // Columns in groups "111" and "777" replace the static data and time column ids; a
            // later match overwrites an earlier one.
            if (groupId.equals("111") && !TextUtils.equals(column.getUniqueId(), GwtBleSource.dataSetId))
                GwtBleSource.dataSetId = column.getUniqueId();

            if (groupId.equals("777") && !TextUtils.equals(column.getUniqueId(), DataSource.baseGroupId))
                DataSource.baseGroupId = column.getUniqueId();

            DataWorld.moveMeterBefore(columnId);
        }

        // The list is rebuilt, data id first, even if no column matched.
        this.owner.dataSetIds.add(GwtBleSource.dataSetId);
        this.owner.dataSetIds.add(DataSource.baseGroupId);
    }
}
