/*
 * Warns that Bluetooth is off and offers Cancel and Enable, each handled by its own listener
 * class. While the dialog exists, a BluetoothStateReceiver gets adapter state-change broadcasts;
 * it is registered in onCreateDialog and unregistered in onDismiss. The static reopenAfterEnable
 * flag is set by newInstanceAfterEnable and shared by every instance. It decides whether Cancel
 * finishes the host activity or only closes the dialog, and whether dismissal opens the BLE source
 * dialog again.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;

public class BluetoothDisabledDialog extends GtmDialogFragment {
  /**
   * Set by the Enable listener after it has asked the adapter to turn on.
   */
  boolean enableRequested;
  DialogHostActivity activity;
  // True if the BLE source dialog should be shown again once this dialog is dismissed.
  static boolean reopenAfterEnable = false;
  private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    activity = (DialogHostActivity) getActivity();
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(StringResources.bluetooth_is_disabled);
    builder.setNegativeButton(getString(StringResources.cancel), new BluetoothDisabledCancelListener(this));
    builder.setPositiveButton(getString(StringResources.enable_bluetooth), new BluetoothEnableListener(this));

    // Paired with the unregister in onDismiss, so the receiver lives exactly as long as the
    // dialog.
    getActivity().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    // With cancelable off, the back key does not close the dialog, so only its two buttons end it.
    setCancelable(false);
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    getActivity().unregisterReceiver(stateReceiver);
    super.onDismiss(dialog);
    if (reopenAfterEnable) {
      BleSourceDialogFragment ups = BleSourceDialogFragment.newInstance();
      ((GtmBaseActivity) getActivity()).showDialog(ups);
      // Cleared after showing so one request opens the BLE source dialog only once.
      reopenAfterEnable = false;
    }
  }

  /**
   * The flag is static, so it applies to whichever instance is dismissed or cancelled next, not
   * only to the one returned here.
   */
  public static BluetoothDisabledDialog newInstanceAfterEnable(boolean reopenDialog) {
    BluetoothDisabledDialog.reopenAfterEnable = reopenDialog;
    return new BluetoothDisabledDialog();
  }

  public static BluetoothDisabledDialog newInstance() {
    BluetoothDisabledDialog dialog = new BluetoothDisabledDialog();
    return dialog;
  }
}
