/*
 * Shows a progress dialog titled with the restarting-Bluetooth string, built from the shared
 * progress layout and with no buttons.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;

public class BluetoothRestartDialog extends GtmDialogFragment {
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    ViewGroup content = (ViewGroup) getActivity().getLayoutInflater().inflate(LayoutResources.gtm_graph_progress_dialog, null);
    builder.setView(content);
    builder.setTitle(StringResources.restarting_bluetooth);

    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    // With no buttons, outside touches ignored and cancelable off, the user cannot close this
    // dialog: neither a tap nor the back key dismisses it.
    setCancelable(false);
    return dialog;
  }

  public static BluetoothRestartDialog newInstance() {
    BluetoothRestartDialog dialog = new BluetoothRestartDialog();
    return dialog;
  }
}
