/*
 * Runs when the connect timeout ticks: it disconnects the sensor through the dialog's activity and
 * shows a BleFailedDialog for the sensor's name and address.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.sensor.TickListener;

class SensorConnectCallback implements TickListener {
  final SensorConnectDialog dialog;
  final String sensorName;
  final String sensorAddress;
  /**
   * Name and address are kept only to build the failure dialog.
   */
  SensorConnectCallback(SensorConnectDialog dialog, String sensorName, String sensorAddress) {
    this.dialog = dialog;
    this.sensorName = sensorName;
    this.sensorAddress = sensorAddress;
  }
  @Override
  public void onTick() {
    // Stop trying to connect and report the failure.
    dialog.activity.disconnectSensor();
    BleFailedDialog failedDialog = BleFailedDialog.newInstance(sensorName, sensorAddress);
    dialog.activity.showDialog(failedDialog);
  }
}
