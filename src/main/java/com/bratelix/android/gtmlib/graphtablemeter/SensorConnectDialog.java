/*
 * Shows a progress dialog while a sensor connects and limits how long the connection may take.
 * onCreateDialog starts a RepeatingTimer whose SensorConnectCallback disconnects and shows a
 * failure dialog when it ticks. Cancel goes to ConnectCancelListener, and onDismiss stops the
 * timer. canDismiss disconnects, shows a toast and returns true.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.sensor.RepeatingTimer;

public class SensorConnectDialog extends GtmDialogFragment {
  GtmBaseActivity activity;
  // 30-second timeout for a connecting sensor.
  private RepeatingTimer connectTimeout = new RepeatingTimer(30000L, true);

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    activity = (GtmBaseActivity) getActivity();
    // Keys written by newInstance; the name titles the dialog, and both values go to the failure
    // dialog on timeout.
    String sensorName = getArguments().getString("sensorName");
    String sensorAddress = getArguments().getString("sensorAddress");

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    ViewGroup content = (ViewGroup) getActivity().getLayoutInflater().inflate(LayoutResources.gtm_graph_progress_dialog, null);
    builder.setView(content);
    builder.setTitle(activity.getString(StringResources.connecting_to, sensorName));
    builder.setNegativeButton(getString(StringResources.cancel), new ConnectCancelListener(this));
    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    // Back press and outside touches are disabled, so Cancel is the only way the user can close
    // it.
    setCancelable(false);

    // The listener is set before start so the first tick already reaches the callback.
    connectTimeout.setListener(new SensorConnectCallback(this, sensorName, sensorAddress));
    connectTimeout.start();

    return dialog;
  }

  /**
   * Without stopping the timer here, a tick after Cancel would still disconnect and show the
   * failure dialog.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    // Stop connect timeout on dismiss.
    connectTimeout.stop();
    super.onDismiss(dialog);
  }

  @Override
  public boolean canDismiss() {
    // Close the connection, which makes this dialog disappear, and leave a
    // toast explaining what happened.
    activity.disconnectSensor();
    Toast.makeText(activity, activity.getString(StringResources.disconnect_on_pause), Toast.LENGTH_SHORT).show();
    return true;
  }

  /**
   * Keys must match those read in onCreateDialog.
   */
  public static SensorConnectDialog newInstance(String name, String address) {
    SensorConnectDialog dialog = new SensorConnectDialog();
    Bundle args = new Bundle();
    args.putString("sensorName", name);
    args.putString("sensorAddress", address);
    dialog.setArguments(args);
    return dialog;
  }
}
