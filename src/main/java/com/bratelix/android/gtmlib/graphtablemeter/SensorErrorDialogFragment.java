/*
 * Shows a Bluetooth connection error dialog whose title, message and positive button depend on the
 * error string given to newInstance. newInstance stores the sensor name, address and error in the
 * arguments bundle. onCreateDialog reads them, caches the hosting activity and attaches a
 * different listener for each error. handleRetry, reached from the retry and connect buttons,
 * either asks the activity to reconnect or opens a connecting dialog. For a non-Bluetooth data
 * source the dialog has no title, message or buttons.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.bratelix.android.gtmlib.R;

public class SensorErrorDialogFragment extends GtmDialogFragment {

    /**
     * Set in onCreateDialog. handleRetry and ReconnectClickListener read it, so they must run
     * after the dialog is created.
     */
    GtmBaseActivity activity;

    public static SensorErrorDialogFragment newInstance(String sensorName,
            String sensorAddress, String error) {
        final SensorErrorDialogFragment dialog = new SensorErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("sensorName", sensorName);
        args.putString("sensorAddress", sensorAddress);
        args.putString("error", error);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Only the exact "ErrorDisconnected" string reconnects through the activity. Every other
     * error, including null, opens a new connecting dialog for the stored name and address.
     */
    final void handleRetry() {
        final String error = getArguments().getString("error");
        if (TextUtils.equals("ErrorDisconnected", error)) {
            ((GtmBaseActivity) getActivity()).reconnectSensor();
        } else {
            BleConnectingDialog dialogFragment = BleConnectingDialog
                    .newInstance(getArguments().getString("sensorName"),
                            getArguments().getString("sensorAddress"));
            activity.showDialog(dialogFragment);
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (GtmBaseActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Checked once, at creation; later changes to the source do not rebuild the dialog.
        if (activity.dataSource.isBluetooth()) {
            final String type = getArguments().getString("error");
            final String sensorName = getArguments().getString("sensorName");
            final String sensorAddress = getArguments().getString("sensorAddress");

            builder.setTitle(R.string.go_temp_disconnected);
            String message = "";
            // Bluetooth being off takes priority over every error type, so the enable-Bluetooth
            // button replaces the error-specific one.
            if (!activity.isBluetoothEnabled()) {
                message = getString(R.string.go_temp_disconnected_msg, sensorName);
                builder.setPositiveButton(getString(R.string.enable_bluetooth),
                        new ReconnectClickListener(this, sensorName,
                                sensorAddress));
            } else if (TextUtils.equals("ErrorNeverConnected", type)) {
                message = getString(R.string.go_temp_disconnected_msg, sensorName);
                builder.setPositiveButton(getString(R.string.ble_retry_source),
                        new RetryClickListener(this));
            } else if (TextUtils.equals("ErrorDisconnected", type)) {
                // This branch sets no message, so the dialog shows the default title with an empty
                // message.
                builder.setPositiveButton(getString(R.string.connect),
                        new ConnectClickListener(this));
            } else if (TextUtils.equals("reconnecting offline session",
                    type)) {
                message = getString(R.string.lost_connection_msg, sensorName);
                builder.
                        setPositiveButton(getString(R.string.ble_reconnect_source),
                        new CloseClickListener(this));
            } else if (TextUtils.equals("ErrorDisconnectedWhileUpgrading", type)) {
                message = getString(R.string.lost_connection_msg, sensorName);
                // Overrides the title set above for this error only.
                builder.setTitle(getString(R.string.gw_update_failed));
                builder.setPositiveButton(getString(R.string.ble_reconnect_source),
                        new DismissClickListener(this));
            } else if (TextUtils.equals("GWFirmwareUpgradeCompleted", type)) {
                message = getString(R.string.gw_upgrade_completed, sensorName);
                builder.setPositiveButton(getString(R.string.ble_reconnect_source),
                        new ApplyClickListener(this));
            }
            // Every Bluetooth variant gets the same cancel button. An unrecognized error leaves
            // this as the only button, with an empty message.
            builder.setNegativeButton(getString(R.string.cancel),
                    new RefreshClickListener(this));

            builder.setMessage(message);
        }

        final Dialog dialog = builder.create();
        // Touches outside the dialog do not close it, so the user must pick a button. This call
        // does not affect the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
