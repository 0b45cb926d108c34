/*
 * Handles a tap on a row's name area: gives the activity's data source the row's device, calls
 * setVisible(false) on it, and asks the dialog to connect.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothDevice;
import android.view.View;

class DeviceNameClickListener implements View.OnClickListener {

    final BleSourceDialogFragment owner;

    final boolean wasConnected;

    final BluetoothDevice device;


    DeviceNameClickListener(final BleSourceDialogFragment _owner, boolean _wasConnected, final BluetoothDevice _device) {
        owner = _owner;
        wasConnected = _wasConnected;
        device = _device;
    }

    @Override
    public void onClick(final View view) {
        // For LabQuest Stream devices sendLqStreamSensors runs before the source changes.
        if (wasConnected) {
            owner.activity.sendLqStreamSensors();
        }

        owner.activity.getDataSource().setVisible(false);
        owner.activity.getDataSource().setDevice(device);
        owner.connectSource(owner.activity.getDataSource());

    }
}
