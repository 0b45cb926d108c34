/*
 * Re-points the accelerometer's static column ids at the columns of a newly added data set. On
 * each DataSetAdded broadcast it looks up the data set whose id arrives in the "message" extra,
 * matches each column's group id ("777" for time, "101" to "103" for the axes) and moves that
 * column's meter. It then rebuilds the source's column list in time, x, y, z order, so later
 * samples go to the new columns.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class DataSetAddedReceiver extends BroadcastReceiver {
    final AccelerometerSource source;
    DataSetAddedReceiver(AccelerometerSource source) {
        this.source = source;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Cleared first and refilled only after the loop, so the list holds either nothing or the
        // four final ids.
        source.columnIds.clear();

        String message = intent.getStringExtra("message");

        DataSet dataSet = DataWorld.findDataSet(message);


        for (Object id : dataSet.copyColumnIds())
        {

            DataColumn2 col = DataWorld.getColumn((String) id);

            String groupId = col.getGroupId();


            // Group "101" is checked on its own while the other three groups form one else-if
            // chain; a column has a single group id, so at most one branch runs for it.
            if (groupId.equals("101") && !TextUtils.equals(col.getUniqueId(), AccelerometerSource
                    .xColumnId)) {
                AccelerometerSource.xColumnId = col.getUniqueId();
            }

            if (groupId.equals("102") && !TextUtils.equals(col.getUniqueId(), AccelerometerSource
                    .yColumnId)) {
                AccelerometerSource.yColumnId = col.getUniqueId();
            } else if (groupId.equals("103") && !TextUtils.equals(col.getUniqueId(),
                    AccelerometerSource.zColumnId)) {
                AccelerometerSource.zColumnId = col.getUniqueId();

            } else if (groupId.equals("777") && !TextUtils.equals(col.getUniqueId(),
                    DataSource.baseGroupId)) {
                DataSource.baseGroupId = col.getUniqueId();
            }

            DataWorld.moveMeterBefore((String) id);
        }

        source.columnIds.add(DataSource.baseGroupId);
        source.columnIds.add(AccelerometerSource.xColumnId);
        source.columnIds.add(AccelerometerSource.yColumnId);
        source.columnIds.add(AccelerometerSource.zColumnId);
    }
}
