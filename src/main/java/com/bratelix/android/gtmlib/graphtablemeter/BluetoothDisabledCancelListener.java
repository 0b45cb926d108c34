/*
 * Handles the Cancel button of BluetoothDisabledDialog: with no pending reopen it finishes the
 * host activity, otherwise it clears the shared reopenAfterEnable flag and only closes the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class BluetoothDisabledCancelListener implements DialogInterface.OnClickListener {
  final BluetoothDisabledDialog dialog;
  BluetoothDisabledCancelListener(BluetoothDisabledDialog dialog) {
    this.dialog = dialog;
  }
  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    if (!BluetoothDisabledDialog.reopenAfterEnable) {
      dialog.activity.finish();
    } else {
      // Cleared before dismiss because onDismiss checks this flag and would otherwise show the BLE
      // source dialog again.
      BluetoothDisabledDialog.reopenAfterEnable = false;
      dialog.dismiss();
    }
  }
}
