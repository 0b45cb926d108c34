/*
 * Shows an alert when a wireless sensor drops, offering retry or cancel. newInstance stores the
 * sensor name, address and error in the fragment arguments. onCreateDialog adds a title, a message
 * naming the sensor and both buttons only while the data source is disconnected or the activity is
 * reconnecting; otherwise the dialog has no title, message or buttons. RetryListener calls
 * retryConnection, and CancelConnectionListener reads the activity field stored here.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;

public class ConnectionLostDialog extends GtmDialogFragment {

	GtmBaseActivity activity;

	public static ConnectionLostDialog newInstance(String sensorName,
			String sensorAddress, String error) {
		ConnectionLostDialog f = new ConnectionLostDialog();

		Bundle args = new Bundle();
		args.putString("sensorName", sensorName);
		args.putString("sensorAddress", sensorAddress);
		args.putString("error", error);
		f.setArguments(args);

		return f;
	}

	/**
	 * Disconnects before it reconnects, in that order.
	 */
	final void retryConnection() {
		((GtmBaseActivity) getActivity()).disconnectSensor();
		((GtmBaseActivity) getActivity()).reconnectSensor();

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stored so that CancelConnectionListener can reach the activity; it is set only once the
		// dialog is being built.
		activity = (GtmBaseActivity) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		if (activity.getDataSource().isDisconnected()
				|| activity.reconnecting) {
			String error = getArguments().getString("error");
			String sensorName = getArguments().getString("sensorName");
			String sensorAddress = getArguments().getString("sensorAddress");

			builder.setTitle(getString(StringResources.go_temp_disconnected));
			String mess;
			mess = getString(StringResources.wireless_device_no_longer_available,
					sensorName);
			builder.setPositiveButton(getString(StringResources.ble_retry_source),
					new RetryListener(this));
			builder.setNegativeButton(getString(StringResources.cancel),
					new CancelConnectionListener(this));
			builder.setMessage(mess);
		}

		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

}
