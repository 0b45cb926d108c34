/*
 * Handles a firmware upgrade broadcast. For BLE sources it sets the battery threshold to 100 and,
 * unless the message says the upgrade completed, refreshes the service on the UI thread; once the
 * upgrade is completed it stores the service's device on the data source instead.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class FirmwareUpgradeReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	FirmwareUpgradeReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String message;
		message = null;

		if (activity.dataSource.isBleSource()) {

			activity.batteryThreshold = 100;
			message = intent.getStringExtra("message");

			if (!TextUtils.equals(message,
					"GWFirmwareUpgradeCompleted")) {
				activity.runOnUiThread(new FirmwareUpgradeTask(this));
			} else {
				activity.getDataSource().setBluetoothDevice((BluetoothDevice)activity.dataWorldService.getSourceData());
			}

			activity.setSensorActive(true);
		}
		// Every source is marked connected here, BLE or not.
		activity.dataSource.setConnected(true);
		activity.updateActionBar();
	}
}
