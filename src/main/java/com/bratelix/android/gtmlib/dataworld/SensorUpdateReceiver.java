/*
 * Rebuilds the manager's column list for the data set named in the broadcast's message extra. A
 * column in group 777 becomes the static time column. Any other column takes over the sensor
 * config whose name matches its group and whose current column has the same position. In time
 * mode, each expansion-port sensor then gets new velocity and acceleration columns, and the
 * callback reconciles the configs and applies those columns.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SensorUpdateReceiver extends BroadcastReceiver {
    final SensorManager2 manager;

    SensorUpdateReceiver(SensorManager2 sensorManager) {
        manager = sensorManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // columnIds is rebuilt from scratch on each broadcast, in the order the columns are
        // visited.
        manager.columnIds.clear();
        String dataSetId = intent.getStringExtra("message");
        List<String> ids = DataWorld.findDataSet(dataSetId).copyColumnIds();

        // Maps each sensor column's unique id to its two derived columns; LinkedHashMap keeps the
        // order in which sensors were processed.
        Map<String, List<DataColumn2>> updateCalculateColumns = new LinkedHashMap<>();

        for (String id : ids) {
            // find matching incoming column
            DataColumn2 dc2 = DataWorld.getColumn(id);
            String columnId = dc2.getGroupId();
            // Group "777" is the time column. Its id becomes the base group id when it changed,
            // and it is added to columnIds in either case.
            if (columnId.equals("777")) {
                if (!TextUtils.equals(dc2.getUniqueId(), DataSource.baseGroupId)) {
                    DataSource.baseGroupId = dc2.getUniqueId();
                }
                manager.columnIds.add(DataSource.baseGroupId);
            } else {
                // The first config whose name equals the group id and whose stored column sits at
                // the same position takes the new unique id, and the search for this column stops.
                // A column with no match is left out of columnIds. The stored column must exist,
                // since getPosition is called on it.
                Set<Integer> sensors = manager.sensorConfigs.keySet();
                for (Integer index : sensors) {
                    SensorColumn2 sensorColumn = manager.sensorConfigs.get(index);
                    if (columnId.equals(sensorColumn.name)) {
                        DataColumn2 clone = DataWorld.getColumn(sensorColumn.units);
                        if (clone.getPosition() == dc2.getPosition()) {
                            // assign the updated id
                            sensorColumn.units = dc2.getUniqueId();
                            DataWorld.moveMeterBefore(id);
                            manager.columnIds.add(id);
                            break;
                        }
                    }
                }
            }
        }


        // Derived columns are created only in MODE_TIME; other modes skip both their creation and
        // applyColumnValues.
        boolean timeCollection = DataWorld.getDataMode().equals(CollectionMode.MODE_TIME);
        if (timeCollection) {
            Set<Integer> swapsensors = manager.sensorConfigs.keySet();
            for (Integer swapindex : swapsensors) {

                SensorColumn2 senseColRef = manager.sensorConfigs.get(swapindex);

                LogSettings.log(LogCategory.HotSwap, null, "checking sensor " + SensorMapLoader.getSensorName(manager.context, senseColRef.probeType.channelId, (SensorCalibrations.isBuiltInPort(senseColRef.id)))
                        + " on channel " + (senseColRef.id) + " for calc columns is motion detector? " + SensorCalibrations.isExpansionPort(senseColRef.probeType, senseColRef.id));

                // Velocity is derived from the sensor's column against the time column, and
                // acceleration from the velocity column against the time column; each gets a
                // random UUID id.
                if(SensorCalibrations.isExpansionPort(senseColRef.probeType, senseColRef.id)) {
                    List<DataColumn2> calcList = new ArrayList<>();
                    DataColumn2 xColumn = DataWorld.getColumn(senseColRef.units);
                    DataSet dataSet = DataWorld.findDataSet(xColumn.getDataSetId());
                    SensorType sourceType = xColumn.getSourceType();
                    String velocityId = UUID.randomUUID().toString();
                    String velocityFormat = xColumn.getFormat();
                    String sessionId = DataWorld.instanceId;
                    String velocityName = manager.context.getString(StringResources.velocity);
                    // The derived columns sit right after the sensor's key: for key 2, velocity
                    // takes position 3 and acceleration position 4.
                    int velocityPos = swapindex+1;
                    String velUnits = manager.context.getString(StringResources.meters_per_second);

                    DataColumn2 xColumnHack = DataWorld.getColumn(DataSource.baseGroupId);
                    long velocityInstant = 0L;
                    long velocityTimestamp = System.currentTimeMillis()/1000;

                    DerivativeCalculator velocityColumn = DataWorld.addDerivedColumn(velocityId, velocityFormat, sessionId, velocityName, velocityPos, dataSet.getId(), velUnits, velocityInstant, velocityTimestamp, sourceType, "", xColumnHack, xColumn);

                    String accelId = UUID.randomUUID().toString();
                    String accelFormat = xColumn.getFormat();
                    String accelSession = DataWorld.sessionId;
                    String accelName = manager.context.getString(StringResources.acceleration);
                    int accelPos = velocityPos+1;
                    String accelUnits = manager.context.getString(StringResources.meters_per_second_squared);

                    long accelInstant = 0L;
                    long accelTimestamp = System.currentTimeMillis()/1000;
                    DerivativeCalculator accelerationColumn = DataWorld.addDerivedColumn(accelId, accelFormat, accelSession, accelName, accelPos, dataSet.getId(), accelUnits, accelInstant, accelTimestamp, sourceType, "", xColumnHack, velocityColumn);

                    calcList.add(velocityColumn);
                    calcList.add(accelerationColumn);
                    // The pair is stored on the config and registered under the source column id
                    // for applyColumnValues, and both ids are appended after the columns matched
                    // above.
                    senseColRef.values = calcList;
                    updateCalculateColumns.put(xColumn.getUniqueId(), calcList);

                    manager.columnIds.add(velocityColumn.getUniqueId());
                    manager.columnIds.add(accelerationColumn.getUniqueId());
                }
            }
            LogSettings.log(LogCategory.HotSwap, null, "done checking sensors ");
        }

        // Runs in every mode, once columnIds is complete and before any derived columns are
        // applied.
        manager.callback.reconcileSensors(manager.sensorConfigs);

        if (timeCollection) {
            manager.callback.applyColumnValues(updateCalculateColumns);
        }

        // Coloring comes last, so that the newly derived columns are included.
        DataWorld.colorColumns(manager.context);
    }
}
