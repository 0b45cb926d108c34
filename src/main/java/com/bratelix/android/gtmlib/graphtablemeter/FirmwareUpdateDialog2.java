/*
 * Dialog fragment that walks the user through a firmware update of the connected source.
 * onCreateDialog builds the alert, registers one shared receiver for four local broadcasts and
 * takes a wake lock. The show listener wires the buttons and may start the update at once, and the
 * receiver and onUpgradeStateChanged then move the dialog between prompt, progress, completed and
 * failed views. The progress field is shared state: null means no update has been started from
 * this dialog, and the click listeners read it to decide whether to start or to cancel. onDismiss
 * unregisters the receiver and releases the wake lock.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.UpgradeState;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

public class FirmwareUpdateDialog2 extends GtmDialogFragment {
    // the current firmware version
    String currentVersion;
    // the version we will update to
    String updateVersion;
    /**
     * Shown only while an update runs; the receiver sets its value from progress broadcasts.
     */
    ProgressBar progressBar;
    TextView progressText;

    /**
     * Set in onCreateDialog and read by the listeners and the receiver, which reach the data world
     * service and the data source through it.
     */
    GtmBaseActivity activity;
    private PowerManager.WakeLock wakeLock;

    /**
     * Created in onCreateDialog; the show listener later replaces its button click handlers, so a
     * button click does not close it automatically.
     */
    AlertDialog alertDialog;

    /**
     * Null until an update is started, then 0 up to the last percent received, and 100 once the
     * source reports completion by disconnecting.
     */
    Integer progress = null;

    /**
     * A single receiver instance is registered for all four actions, so the one unregister call in
     * onDismiss removes every registration.
     */
    private final BroadcastReceiver receiver = new FirmwareUpdateReceiver(this);

    /**
     * The versions and the auto-start flag go into the arguments so they survive the fragment
     * being recreated; onCreateDialog and the show listener read them back under the same keys.
     */
    public static FirmwareUpdateDialog2 newInstance(String updateVersion, String currentVersion, boolean userWantsUpdate) {
        FirmwareUpdateDialog2 dialog = new FirmwareUpdateDialog2();
        Bundle args = new Bundle();

        LogSettings.log(LogCategory.Oad, "OAD2", "GWFD NEW INSTANCE");

        args.putString("uv",updateVersion);
        args.putString("cv",currentVersion);
        args.putBoolean("user_wants_update", userWantsUpdate);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Aligns the dialog with an upgrade state given by name; valueOf throws
     * IllegalArgumentException if the string names no UpgradeState constant.
     */
    public void onUpgradeStateChanged(String stateStr) {
        UpgradeState state = UpgradeState.valueOf(stateStr);

        // Tested before the general in-progress branch, so an upgrading state with progress
        // already at 100 keeps the completed view instead of going back to the running one.
        if (state == UpgradeState.STATE_UPGRADING && progress != null && progress == 100) {
            // we think we might be done, only the source can decide
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(StringResources.action_dismiss));

            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            alertDialog.setMessage(getString(StringResources.gw_update_completed, ((GtmBaseActivity) getActivity()).getDataSource().getDevice().getName()));
        } else if (state == UpgradeState.STATE_STARTING || state == UpgradeState.STATE_REQUESTING_FAST_OAD || state == UpgradeState.STATE_SETTING_FAST_OAD_VALUES ||
                state == UpgradeState.STATE_READY_TO_UPGRADE || state == UpgradeState.STATE_UPGRADING) {
            // an update is already running, move the progress display to it
            LogSettings.log(LogCategory.Oad, "OAD2", "fast forwarding to in progress update");
            // Any starting or running state shows the progress view with Cancel; the text shows 0
            // if no progress has been received yet.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            alertDialog.setMessage(getString(StringResources.gw_update_in_progress, activity.getDataSource().getDisplayName()));
            alertDialog.setTitle(getString(StringResources.firmware_is_updating));
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);

            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(StringResources.cancel));
            progressText.setText(getString(StringResources.gw_update_progress, String.valueOf(progress == null ? 0 : progress)));
        } else if (state == UpgradeState.STATE_EXPECTING_DISCONNECT || state == UpgradeState.STATE_EXPECTING_RECONNECT) {
            // A source that is expected to drop or come back is shown as having finished the
            // transfer.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(StringResources.action_dismiss));

            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            alertDialog.setMessage(getString(StringResources.gw_update_completed, ((GtmBaseActivity) getActivity()).getDataSource().getDevice().getName()));
        } else {
            // Any other state means no update is under way, so the dialog closes.
            dismiss();
        }
    }

    @Override public boolean canDismiss() {
        return false;
    }

    /**
     * Switches to the failure view: hides the progress, relabels the negative button Dismiss and
     * shows a Try Again button that restarts the update with the same versions.
     */
    public void showUpdateFailed() {
        progressText.setText(getString(StringResources.gw_update_failed));
        progressBar.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
        alertDialog.setMessage(getString(StringResources.gw_update_failed_try_again));

        final Button tryButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(getString(StringResources.action_dismiss));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(StringResources.action_try_again));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

        // The retry handler replaces the start handler on the positive button, because the start
        // handler only starts an update while progress is null.
        tryButton.setOnClickListener(new RetryUpdateClickListener(this, tryButton, cancelButton));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedinstanceState) {
        // The activity is cached here for the receiver and the listeners, so they depend on this
        // method having run first.
        activity = (GtmBaseActivity) getActivity();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        currentVersion = getArguments().getString("cv");
        updateVersion = getArguments().getString("uv");

        // The inflated layout supplies the progress bar and text that every later state change
        // shows or hides.
        ViewGroup top = (ViewGroup) activity.getLayoutInflater().inflate(LayoutResources.gw_update_firmware_dlg, null);

        alertDialogBuilder.setView(top);
        progressBar = (ProgressBar) top.findViewById(ViewIds.gw_update_spinner);
        progressText = (TextView) top.findViewById(ViewIds.gw_update_progress);

        // These registrations last until onDismiss, so broadcasts for these actions keep driving
        // the receiver for as long as the dialog is open.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("firmwareVersion"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("GWFirmwareUpgradeProgress"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("sourceDisconnected"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("sourceConnected"));

        alertDialogBuilder.setTitle(getString(StringResources.gw_firmware_update));
        alertDialogBuilder.setMessage(getString(StringResources.gw_firmware_update_message,updateVersion, activity.getDataSource().getDisplayName()));

        // No listeners are given here; the show listener attaches the real click handlers once the
        // buttons exist.
        alertDialogBuilder.setPositiveButton(getString(StringResources.gw_update_now), null);
        alertDialogBuilder.setNegativeButton(getString(StringResources.gw_update_later), null);

        alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new FirmwareUpdateShowListener(this));
        // A touch outside must not close the dialog while an update may be running.
        alertDialog.setCanceledOnTouchOutside(false);

        PowerManager pm =  (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The lock is acquired without a timeout, so only the release in onDismiss lets the screen
        // dim and turn off normally again.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        // keep the screen on while the update dialog is up
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        return alertDialog;
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        // Removes all four registrations made in onCreateDialog with one call.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);

        if (wakeLock != null) {
            wakeLock.release();
        }

        super.onDismiss(arg0);
    }

}
