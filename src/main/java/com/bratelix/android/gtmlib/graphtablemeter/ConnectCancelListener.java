/*
 * Handles Cancel on SensorConnectDialog: disconnects the sensor through the dialog's activity,
 * then dismisses the dialog, whose onDismiss stops the connect timeout.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class ConnectCancelListener implements DialogInterface.OnClickListener {
  final SensorConnectDialog dialog;
  ConnectCancelListener(SensorConnectDialog dialog) {
    this.dialog = dialog;
  }
  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    dialog.activity.disconnectSensor();
    dialogInterface.dismiss();
  }
}
