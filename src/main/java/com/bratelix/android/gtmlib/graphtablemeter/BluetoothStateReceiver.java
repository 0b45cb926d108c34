package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BluetoothDisabledDialog while it is open: once the adapter reports STATE_ON (the
 * user turned Bluetooth on some other way), the dialog is no longer needed and is dismissed. Its
 * onDismiss then reopens the source chooser when that was requested.
 */
class BluetoothStateReceiver extends BroadcastReceiver {
    final BluetoothDisabledDialog dialog;

    BluetoothStateReceiver(BluetoothDisabledDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON
                && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
            dialog.dismiss();
        }
    }
}
