/*
 * Non-cancelable progress dialog that searches for one BLE sensor by address. Creating it does
 * three things: it registers BleDiscoveryReceiver for "gwt_device_discovered" local broadcasts,
 * starts a scan through a scanner handle taken from the activity, and starts a timer whose
 * BleConnectCallback shows BleFailedDialog when it ticks. The activity and scanner are package
 * fields so those helper classes and the cancel listener can reach them, and they are only set
 * once onCreateDialog has run. onDismiss undoes all three steps.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.sensor.RepeatingTimer;

public class BleConnectingDialog extends GtmDialogFragment {

    private RepeatingTimer timeoutTimer = new RepeatingTimer(30000L, true);
    private final BroadcastReceiver discoveryReceiver = new BleDiscoveryReceiver(this);

    GtmBaseActivity activity;
    BleScanner connectionHandle;

    public static BleConnectingDialog newInstance(String sensorName, String sensorAddress) {
        BleConnectingDialog dialog = new BleConnectingDialog();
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
        ViewGroup content = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.gtm_graph_progress_dialog, null);
        builder.setView(content);
        builder.setTitle(activity.getString(R.string.connecting_to, sensorName));
        builder.setNegativeButton(getString(R.string.cancel), new BleConnectingCancelListener(this));
        Dialog dialog = builder.create();
        // Both calls are needed: one blocks outside taps and setCancelable blocks the back key, so
        // the Cancel button is the only way the user can leave.
        dialog.setCanceledOnTouchOutside(false);
        setCancelable(false);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(discoveryReceiver,
                new IntentFilter("gwt_device_discovered"));

        connectionHandle = activity.createStorageHandle();
        connectionHandle.scheduleScan(true);
        timeoutTimer.setListener(new BleConnectCallback(this, sensorName, sensorAddress));
        timeoutTimer.start();

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The timer is stopped first so that a late tick cannot show the failure dialog after this
        // one is gone.
        timeoutTimer.stop();
        if (connectionHandle.isScanning())
            connectionHandle.stopIfScanning();
        
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(discoveryReceiver);
        super.onDismiss(dialog);
    }
}
