/*
 * Reacts to a connection-loss broadcast by refreshing executives and then handling the loss
 * according to the source kind. BLE sources read a reason from the message extra and then mark a
 * reconnect as pending, start a reconnect task or show a Bluetooth error. LQS sources start a
 * reconnect task or prompt for pairing. Other sources show a lost-connection toast. If the source
 * still reports connected at the end, the executives are refreshed again.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static com.bratelix.android.sensor.LogSettings.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.gtmlib.StringResources;

class DisconnectReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	DisconnectReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		boolean firmwareUpgradeCompleted = false;
		int i = 0;
		// Every executive except the fourth is refreshed
		for (GraphTableExecutive ex : activity.executives) {
			if (i != 3) {
				ex.refresh();
			}
			i++;
		}

		if (activity.dataSource.isBleSource()) {
			if (activity.getDataSource().getDevice() != null) {
				activity.setSensorActive(false);

				activity.reconnectAddress = intent
						.getStringExtra("message");
				// A completed firmware upgrade is treated as expected, so none of the reconnect
				// steps and neither the battery reset nor the menu reset below run.
				firmwareUpgradeCompleted = TextUtils.equals(
						activity.reconnectAddress,
						"GWFirmwareUpgradeCompleted");

				if (!firmwareUpgradeCompleted) {
					if (activity.reconnectAddress != null) {
						log(LogCategory.Disco, "disco",
								"disconnection error: "
										+ activity.reconnectAddress);
						// This reason clears the sensor id and the device only when a sensor id is
						// set, and leaves a reconnect pending.
						if (TextUtils.equals(activity.reconnectAddress,
								"GwDeviceStateChanged")) {
							if (activity.sensorId != null) {
								activity.dataSource.setReconnectPending(true);
								activity.sensorId = null;
								activity.dataSource.setBluetoothDevice(null);

								activity.updateActionBar();
							}
						} else {
							// isOptionsMenuDirty decides between starting a reconnect task and
							// showing the error to the user.
							if (activity.isOptionsMenuDirty()) {
								activity.startTask(activity.dataSource.getFileName(), ActionCode.BLE_RECONNECT);
							} else {
								activity.showBluetoothError(activity.reconnectAddress);
							}
						}
					} else {
						// An intent with no reason still marks a reconnect as pending.
						activity.dataSource.setReconnectPending(true);
						activity.updateActionBar();
					}
				}
			}

			if (!firmwareUpgradeCompleted) {
				activity.batteryLevel = null;
				activity.invalidateOptionsMenu();

				activity.updateActionBar();
			}

		} else if (activity.dataSource.isLqsSource() || activity.dataSource.isLqsSensorSource()) {
			log(LogCategory.Ichabod, null, "received disconnect from ichabod");

			if (activity.isOptionsMenuDirty()) {
				activity.startTask(activity.dataSource.getFileName(), ActionCode.LQS_RECONNECT);
			} else {
				if (activity.getOpenDialog() == null ||
						!(activity.getOpenDialog() instanceof ConnectionLostDialog)) {
					activity.showPairingPrompt(activity.reconnectAddress);
				}
			}

			activity.updateActionBar();
		} else {
			// After setConnected(false), a repeat broadcast shows no second toast unless the
			// source is marked connected again.
			if (activity.dataSource.isConnected()
					&& !activity.isSensorConnected()) {
				Toast.makeText(activity,
						activity.getString(
								StringResources.lost_connection_msg,
								activity.dataSource.getHostName()),
						Toast.LENGTH_LONG).show();
				activity.dataSource.setConnected(false);
			}

			activity.updateActionBar();
		}

		if (activity.dataSource.isConnected()) {
			activity.refreshExecutives();
		}
	}
}
