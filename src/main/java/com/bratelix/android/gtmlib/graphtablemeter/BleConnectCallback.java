/*
 * Timeout handler for a BLE connecting dialog: when its timer ticks, it stops any scan still
 * running on the dialog's scanner and shows a failure dialog for the same sensor name and address.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.sensor.TickListener;

class BleConnectCallback implements TickListener {

    final BleConnectingDialog dialog;
    final String sensorName;
    final String sensorAddress;

    BleConnectCallback(BleConnectingDialog theDialog, String theSensorName, String theSensorAddress) {
        dialog = theDialog;
        sensorName = theSensorName;
        sensorAddress = theSensorAddress;
    }

    public void onTick() {
        BleFailedDialog bleFailedDialog = BleFailedDialog.newInstance(sensorName, sensorAddress);
        dialog.connectionHandle.stopIfScanning();
        dialog.activity.showDialog(bleFailedDialog);
    }
}
