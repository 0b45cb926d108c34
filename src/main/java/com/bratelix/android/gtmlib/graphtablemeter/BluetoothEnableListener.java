/*
 * Handles Enable on BluetoothDisabledDialog: asks the default adapter to turn Bluetooth on, marks
 * enableRequested on the dialog, then dismisses it, which runs the dialog's onDismiss.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

class BluetoothEnableListener implements android.content.DialogInterface.OnClickListener {
  final BluetoothDisabledDialog dialog;
  BluetoothEnableListener(BluetoothDisabledDialog dialog) {
    this.dialog = dialog;
  }
  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    BluetoothAdapter.getDefaultAdapter().enable();
    dialog.enableRequested = true;
    dialogInterface.dismiss();
  }
}
