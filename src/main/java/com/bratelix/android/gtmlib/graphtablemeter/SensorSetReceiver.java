/*
 * Handles a broadcast listing connected sensor ids and their channels, but only while a sensor is
 * connected and setValues returns false. It warns about entries SensorMapLoader flags and closes
 * the collection options. With unsaved data, it re-adds the sensors and then either starts a
 * SENSOR_SET_CHANGED task or reconnects the data service. Without data, it rebuilds the sensor
 * objects, clears DataWorld, reinitializes the service and restores the earlier view.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorId;
import com.bratelix.android.sensor.SensorType;

import java.util.List;

class SensorSetReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	SensorSetReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int i = 0;

		// The two extras are parallel lists: channel i belongs to sensor id i.
		List<SensorId> sensorIdList = intent.getParcelableArrayListExtra("NGIO_CONNECTED_SENSOR_ID_LIST");
		List<Integer> channelsList = intent.getIntegerArrayListExtra("NGIO_CONNECTED_CHANNELS_LIST");

		if (activity.isSensorConnected()) {
			if (!activity.getDataSource().setValues(sensorIdList)) {
				Integer singleSensorId = null;
				boolean analogSensor = false;
				boolean jam = false;

				// more than one supported sensor in the new set counts as a jam
				for (SensorId singleSensor : sensorIdList) {

					int sensId = singleSensor.autoId;
					
					LogSettings.log(LogCategory.Reconnect, null, "checking entry " + sensId + " " + singleSensor.analog);

					// Only entries that isUnsupportedSensor flags are counted. A second flagged
					// entry sets jam and ends the loop; a single one is kept with its analog flag.
					if (SensorMapLoader.isUnsupportedSensor(sensId, false, singleSensor.analog)) {
						if (singleSensorId != null) {
							jam = true;
							break;
						} else {
							singleSensorId = sensId;
							analogSensor = singleSensor.analog;
							LogSettings.log(LogCategory.Reconnect, null, "found bad sensor " + singleSensorId);
						}
					}
				}

				// A jam shows a warning with no id, a single flagged id shows a warning for that
				// id, and no flagged entry shows none.
				if (jam) {
					activity.showSensorWarning(null, null, false);
				} else {
					if (singleSensorId != null) {
						activity.showSensorWarning(singleSensorId, null, analogSensor);
					}
				}
							
				LogSettings.log(LogCategory.Reconnect, null, "sensor set changed!");
				
				if (activity.isDataCollectionOptionsVisible()) {
					activity.hideDataCollectionOptions();
				}
			
				// Captured before the rebuild, so the no-data path can restore the same view.
				DisplayMode previousViewState = activity.getViewState();
				
				boolean hasData = DataWorld.hasDataToSave(false);
				
				if (hasData) {
					// While an action is pending or a reconnect runs, the new set is not applied
					// here.
					if (!activity.actionPending && !activity.reconnecting) {
						activity.dataSource.onlyDeleteLiveObjectsAndSync();

						for (i = 0; i < sensorIdList.size(); i++) {
							activity.getDataSource().addSensor(channelsList.get(i), sensorIdList.get(i));
						}

						LogSettings.log(LogCategory.Reconnect, null, "data world has data");
						// A dirty options menu routes to startTask; a clean one reconnects the
						// data service directly.
						if (activity.isOptionsMenuDirty()) {
							
							LogSettings.log(LogCategory.Reconnect, null, "data world dirty");
							
							activity.startTask(activity.dataSource.getTypeOfDocument(),
									ActionCode.SENSOR_SET_CHANGED);
						} else {
							
							LogSettings.log(LogCategory.Reconnect, null, "data world çlean");
							
							activity.connectDataService();
						}
					}
				} else {
					activity.dataSource.onlyDeleteLiveObjectsAndSync();

					// A null or empty list gives an EMPTY_INTERFACE source. Otherwise the source
					// becomes LQSTREAM, with one sensor added per channel entry.
					if (sensorIdList == null || sensorIdList.isEmpty()) {
						activity.dataSource.changeSensorObjects(SensorType.EMPTY_INTERFACE);
					} else {
						activity.dataSource.changeSensorObjects(SensorType.LQSTREAM);

						for (i = 0; i < channelsList.size(); i++) {
							int sensorId = sensorIdList.get(i).autoId;
							int channel = channelsList.get(i);
							activity.dataSource.addSensor(channel,
									sensorIdList.get(i));
						}
					}

					// DataWorld is cleared before the service is reinitialized with the rebuilt
					// source. Only then is the graph executive destroyed and the saved view state
					// applied again.
					DataWorld.clearAll();

					activity.dataWorldService.reinitializeWithFlag(
							activity.getDataSource(), true, null, activity);

					activity.getGraphExecutive().onDestroy();

					activity.setViewState(previousViewState, false, true);
				}
			}
		}
	}
}
