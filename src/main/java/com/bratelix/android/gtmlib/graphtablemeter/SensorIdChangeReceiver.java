/*
 * Reacts to a broadcast reporting a new sensor id and stores it in activity.sensorId. It then
 * ignores the id, refreshes the executives, connects the id, prompts through startTask, or
 * disconnects and rolls back a reconnect. The choice depends on whether a reconnect is under way,
 * whether the data service is connected or connecting, whether DataWorld holds unsaved data, and
 * whether the id is known. The action bar is updated at the end on every path.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class SensorIdChangeReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	SensorIdChangeReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "NewSensorId" extra stores 666.
		activity.sensorId = intent.getIntExtra("NewSensorId", 666);
		boolean isAnalog = intent.getBooleanExtra("analogSensor", false);

		LogSettings.log(LogCategory.Reconnect, null, "sensor id changed to " + activity.sensorId +  " from " + activity.getDataSource().clear());

		// The warning is shown before the same-id check, so it appears even when the event is then
		// ignored.
		activity.showSensorWarning(activity.sensorId, null, true);

		// The new id is compared with the value of getDataSource().clear(); on a match, sensorId
		// is reset to null.
		if (activity.sensorId == activity.getDataSource().clear()) {
			// the same sensor id as before: ignore the event
			activity.sensorId = null;
		} else {
			if (activity.reconnecting) {
				activity.dismissOpenDialog();

				boolean hasData = DataWorld.hasDataToSave(false);

				// While reconnecting, id 323 with unsaved data keeps that data and refreshes. Any
				// other case disconnects and rolls back the reconnect.
				if (hasData
						&& 323 == activity.sensorId) {
					activity.refreshExecutives();
				} else {
					activity.disconnectSensor();
					activity.rollbackReconnect();
				}
			} else {
				if (activity.dataWorldService.isConnected())
				{
					// With no unsaved data, id 323, or an id SensorMapLoader knows for this analog
					// flag, connects at once.
					if (!DataWorld.hasDataToSave(false) && (
							323 == activity.sensorId
							|| SensorMapLoader.hasSensor(activity.sensorId, isAnalog))) {
						activity.connectSensorId(activity.sensorId, true);
					} else {
						// Unsaved data with an id other than 323 prompts through
						// SENSOR_ID_CHANGED. Unsaved data with 323 only refreshes. No data with an
						// unknown id does nothing.
						if (activity.sensorId != activity.getDataSource().clear()
								&& !activity.reconnecting) {
							boolean hasData = DataWorld
									.hasDataToSave(false);

							if (hasData
									&& 323 != activity.sensorId) {
								activity.startTask(activity.dataSource.getTypeOfDocument(),
										ActionCode.SENSOR_ID_CHANGED);
							} else {
								if (hasData
										&& 323 == activity.sensorId) {
									activity.refreshExecutives();
								}
							}
						}
					}
				} else {
					if (activity.dataWorldService.isConnecting())
					{
						// While the service is connecting, ids that isUnsupportedAutoId flags for
						// this interface are skipped. Other ids prompt when there is data, or
						// connect directly when there is none.
						if (!SensorMapLoader.isUnsupportedAutoId(activity.sensorId,
								activity.dataSource.isBleInterface(), true)) {
							boolean hasData = DataWorld.hasDataToSave(false);

							if (hasData && !activity.reconnecting) {
								activity.startTask(activity.dataSource.getTypeOfDocument(),
										ActionCode.SENSOR_ID_CHANGED);
							} else {
								if (!activity.reconnecting) {
									activity.connectSensorId(
											activity.sensorId,
											true);
								}
							}
						}
					}
				}
			}
		}

		activity.updateActionBar();
	}
}
