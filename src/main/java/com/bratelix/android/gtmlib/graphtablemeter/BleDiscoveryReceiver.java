/*
 * Reacts to each device-discovered broadcast while a connecting dialog is up. Only when the
 * broadcast device's address equals the address in the dialog's arguments does it stop the scan,
 * attach the device to the activity's current data source and switch the activity to that source.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratelix.android.sensor.Sensor2;

class BleDiscoveryReceiver extends BroadcastReceiver {

    final BleConnectingDialog dialog;

    BleDiscoveryReceiver(BleConnectingDialog theDialog) {
        dialog = theDialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sensorAddress = dialog.getArguments().getString("sensorAddress");
        BluetoothDevice device = intent.getParcelableExtra("ble_device");
        if (TextUtils.equals(sensorAddress, device.getAddress())) {
            dialog.connectionHandle.stopIfScanning();
            Sensor2 dataSource = dialog.activity.getDataSource();
            dataSource.setDevice(device);

            dialog.activity.switchDataSource(dataSource);
        }
    }
}
