/*
 * Connects the activity to its data service. On connection it stores the service on the activity
 * and, if the service is not yet initialized, initializes it with the activity's data source and
 * then sets up the view according to the kind of source. File sources load through FileLoadTask,
 * manual and table sources choose a display mode, and sensor sources may switch source, update
 * sensor state and resume a firmware update dialog. A service that is already initialized only
 * gets a flag and a file-name check. On disconnection the stored service is cleared.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static com.bratelix.android.sensor.SensorUtils.uniqueFileName;
import static com.bratelix.android.sensor.LogSettings.log;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.gtmlib.dataworld.UpgradeState;

class DataWorldServiceConnection implements android.content.ServiceConnection {
	final GtmBaseActivity activity;
	
	DataWorldServiceConnection(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// A service reference that already exists is kept; only the first connection takes it from
		// the binder, which must be a LocalBinder or the cast throws.
		if (activity.dataWorldService == null) {
			LocalBinder binder = (LocalBinder) service;
			activity.dataWorldService = binder.getService();
		}

		log(LogCategory.DataWorldService, null,
				" Connected in dataWorldServiceConnection");

		if (!activity.dataWorldService.isInitialized()) {
			// If initialize returns false, no view state is set and the executives are not
			// updated, but the action bar is still updated at the end.
			if (activity.dataWorldService.initialize(activity.dataSource, activity)) {
				if (activity.dataSource.isFileSource()) {
					final Intent intent = activity.getIntent();
					// The activity's launching intent goes to the load task together with the file
					// name, and the load runs on the thread pool rather than the main thread.
					new FileLoadTask(activity, activity.dataSource.getFileName(), intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else if (activity.dataSource.isManualSource()) {
					activity.setViewState(DisplayMode.GRAPH_1,
							false, true);
				} else if (activity.dataSource.isTableSource()) {
					activity.setViewState(DisplayMode.TABLE_GRAPH,
							false, true);
				} else if (activity.dataSource.isDeviceSource() || activity.dataSource.isDirectSource() || activity.dataSource.isRemoteSource() || activity.dataSource.isInternalSource() || activity.dataSource.isExternalSource() || activity.dataSource.isRemoteSensorSource()) {
					activity.setViewState(DisplayMode.GRAPH_1,
							false, true);

					if (activity.connectPending) {
						activity.switchDataSource(activity.dataSource);
					}

					activity.setSensorActive(activity.isSensorConnected());

					if (activity.isSensorConnected()) {
						// When the sensor is connected, the service's source data is cast to
						// BluetoothDevice and stored on the data source.
						activity.getDataSource().setBluetoothDevice((
								BluetoothDevice)activity.dataWorldService.getSourceData());
					} else {
						// When the sensor is not connected, progress is shown with no message. An
						// open firmware update dialog is then told to wait for reconnection if the
						// service expects one, and otherwise to show that the update failed.
						activity.showProgress(null);

						GtmDialogFragment openDialog = activity.getOpenDialog();
						if (openDialog != null && openDialog instanceof FirmwareUpdateDialog2) {

							FirmwareUpdateDialog2 fuDialog = (FirmwareUpdateDialog2) openDialog;

							UpgradeState upgradeState = activity.dataWorldService.getUpgradeState();

							boolean appliesToCurrentDevice = upgradeState == UpgradeState.STATE_EXPECTING_RECONNECT &&
								openDialog instanceof FirmwareUpdateDialog2;

							if (appliesToCurrentDevice ) {
								fuDialog.onUpgradeStateChanged(UpgradeState.STATE_EXPECTING_RECONNECT.toString());
							} else {
								((FirmwareUpdateDialog2) openDialog).showUpdateFailed();
							}
						}
					}

				} else if (activity.dataSource.isBleSource()) {
				
					// BLE sources take the same connect and dialog steps as the sources above, but
					// set no view state and show no progress.
					if (activity.connectPending) {
						activity.switchDataSource(activity.dataSource);
					}

					activity.setSensorActive(activity.isSensorConnected());

					if (activity.isSensorConnected()) {
						activity.getDataSource().setBluetoothDevice((
								BluetoothDevice)activity.dataWorldService.getSourceData());
					} else {
						GtmDialogFragment openDialog = activity.getOpenDialog();
						if (openDialog != null) {
							if (openDialog instanceof FirmwareUpdateDialog2) {

								FirmwareUpdateDialog2 fuDialog = (FirmwareUpdateDialog2) openDialog;

								UpgradeState upgradeState = activity.dataWorldService.getUpgradeState();

								boolean appliesToCurrentDevice = upgradeState == UpgradeState.STATE_EXPECTING_RECONNECT &&
										openDialog instanceof FirmwareUpdateDialog2;

								if (appliesToCurrentDevice) {
									fuDialog.onUpgradeStateChanged(UpgradeState.STATE_EXPECTING_RECONNECT.toString());
								} else {
									((FirmwareUpdateDialog2) openDialog).showUpdateFailed();
								}
							}
						}
					}
				}
				activity.updateExecutives();
			}
		} else {
			if (activity.dataSource.isBleSource()) {
				// When the service was already initialized, BLE sources get their details
				// re-enabled.
				activity.bleDetailsEnabled = true;
			}
			if (activity.dataSource.hasPendingImport()) {
				if (TextUtils
						.equals(activity.getDataSource().getPendingFileName(),
								activity.getDataSource().getFileName())) {
					// If the pending import has the same name as the current file, the current
					// file is given a unique name so the two do not collide.
					activity.getDataSource()
							.setFileName(uniqueFileName(
									activity, activity.getDataSource().getFileName()));
				}
			}
		}

		activity.updateActionBar();
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// With the reference cleared, the next onServiceConnected takes the service from the
		// binder again.
		activity.dataWorldService = null;

		log(LogCategory.DataWorldService, null,
				" Disconnected in dataWorldServiceConnection");
	}
}
