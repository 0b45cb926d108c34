/*
 * Non-cancelable dialog that BleConnectCallback shows when the connect timer ticks. It offers up
 * to three buttons, and each button's listener holds the same sensor name and address.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.R;

public class BleFailedDialog extends GtmDialogFragment {

    /**
     * Set in onCreateDialog; all three listeners read it when clicked, so they rely on the dialog
     * having been created first.
     */
    GtmBaseActivity activity;

    public static BleFailedDialog newInstance(String sensorName, String sensorAddress) {
        BleFailedDialog dialog = new BleFailedDialog();
        Bundle args = new Bundle();
        args.putString("sensorName", sensorName);
        args.putString("sensorAddress", sensorAddress);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (GtmBaseActivity) getActivity();
        String sensorName = getArguments().getString("sensorName");
        String sensorAddress = getArguments().getString("sensorAddress");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(activity.getString(R.string.ble_failed_to_connect_title, sensorName));
        builder.setMessage(R.string.ble_failed_to_connect_msg);

        // Retry is offered only while Bluetooth is on. The neutral button always appears, labelled
        // restart when Bluetooth is on and enable when it is off, and both labels lead to
        // BleRestartListener.
        boolean enabled = activity.isBluetoothEnabled();

        if (enabled) {
            builder.setPositiveButton(getString(R.string.ble_retry_source),
                    new BleRetryListener(this, sensorName, sensorAddress));
        }

        builder.setNeutralButton(getString(enabled ? R.string.restart_bluetooth : R.string.enable_bluetooth),
                new BleRestartListener(this, sensorName, sensorAddress));

        builder.setNegativeButton(getString(R.string.cancel), new BleFailedCancelListener(this));
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        return dialog;
    }
}
