/*
 * Turns local broadcasts about the firmware update into changes to the dialog. A reported firmware
 * version is checked against the target, and the dialog either closes or shows a failure. A
 * reconnect switches to a verifying view and resumes the source, and a disconnect either marks the
 * update complete at 100 or closes the dialog. Progress broadcasts update the bar and text, or
 * show a failure when they carry an error. The receiver writes the dialog's progress field, which
 * the click listeners and onUpgradeStateChanged read.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorUtils;

class FirmwareUpdateReceiver extends BroadcastReceiver {
    final FirmwareUpdateDialog2 dialog;

    FirmwareUpdateReceiver(FirmwareUpdateDialog2 dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context arg0, Intent arg1) {
        // Taken from the dialog, so it is only set after onCreateDialog has run.
        final GtmBaseActivity activity = dialog.activity;
        if (TextUtils.equals(arg1.getAction(), "firmwareVersion")) {
            String newVersion = arg1.getStringExtra("message");

            // The version is compared on at most its first four characters after trimming, and a
            // shorter message is compared whole. For example, "1.891" compares as "1.89".
            newVersion = SensorUtils.trimWhitespace(newVersion == null ? "" : newVersion);
            newVersion = newVersion.substring(0, Math.min(4, newVersion.length()));

            // With a connected source, a reported "91" is also accepted when the update started
            // from 1.89.
            if (activity.dataSource.isConnected()) {
                if (TextUtils.equals(dialog.updateVersion, newVersion)) {
                    Toast.makeText(dialog.activity, dialog.getString(StringResources.gw_update_procedure_completed), Toast.LENGTH_LONG).show();
                    activity.updateActionBar();
                    dialog.getDialog().dismiss();
                } else if (TextUtils.equals(dialog.currentVersion, "1.89") && TextUtils.equals(newVersion, "91")) {
                    // special case for sources updating from 1.89
                   Toast.makeText(dialog.activity, dialog.getString(StringResources.gw_update_procedure_completed), Toast.LENGTH_LONG).show();
                   activity.updateActionBar();
                   dialog.getDialog().dismiss();
                } else {
                    // The log shows the raw message next to the trimmed version that was compared.
                    Log.e("OAD","upgraded firmware version " + arg1.getStringExtra("message") + " doesn't match expected upgrade version: " + newVersion);
                    dialog.showUpdateFailed();
                }
            } else if (activity.isCollecting() || activity.isSensorConnected()) {
                if (TextUtils.equals(dialog.updateVersion, newVersion)) {
                    Toast.makeText(dialog.activity, dialog.getString(StringResources.gw_update_procedure_completed), Toast.LENGTH_LONG).show();
                    activity.updateActionBar();
                    dialog.getDialog().dismiss();
                } else {
                    Log.e("OAD","upgraded firmware version " + arg1.getStringExtra("message") + " doesn't match expected upgrade version: " + newVersion);
                    dialog.showUpdateFailed();
                }
            }
        } else if (TextUtils.equals(arg1.getAction(), "sourceConnected")) {
            // After reconnecting, the bar is shown without the percentage text while the new
            // firmware is verified.
            dialog.progressBar.setVisibility(View.VISIBLE);
            dialog.progressText.setVisibility(View.INVISIBLE);
            dialog.alertDialog.setMessage(dialog.getString(StringResources.gw_verifying_new_firmware));
            dialog.alertDialog.setTitle(dialog.getString(StringResources.verify_firmware_update));
            activity.dataWorldService.resumeSource();
        } else if (TextUtils.equals(arg1.getAction(), "sourceDisconnected")) {
            // Only a disconnect tagged as upgrade completed counts as success; setting progress to
            // 100 lets onUpgradeStateChanged keep the completed view when it later sees
            // STATE_UPGRADING.
            if (TextUtils.equals(arg1.getStringExtra("message"), "GWFirmwareUpgradeCompleted")) {
                dialog.progress = 100;
                dialog.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                dialog.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(dialog.getString(StringResources.action_dismiss));
                dialog.progressBar.setVisibility(View.INVISIBLE);
                dialog.progressText.setVisibility(View.INVISIBLE);
                dialog.alertDialog.setMessage(dialog.getString(StringResources.gw_update_completed, activity.getDataSource().getDevice().getName()));
            } else {
                // Any other disconnect closes the dialog.
                dialog.getDialog().dismiss();
            }
        } else if (TextUtils.equals(arg1.getAction(), "GWFirmwareUpgradeProgress")) {
            // An error flag wins over any progress value carried in the same broadcast.
            if (arg1.getBooleanExtra("error", false)) {
                Log.e("GWFD", "firmware update failed");
                dialog.showUpdateFailed();
            } else {
                // A missing extra reads as 0; storing the value keeps progress non-null, so the
                // cancel and start handlers treat the update as running.
                dialog.progress = arg1.getIntExtra("message", 0);

                dialog.progressBar.setProgress(dialog.progress);

                LogSettings.log(LogCategory.Oad, null, "fw update progress received " + dialog.progress + "%% complete");
                dialog.progressText.setText(dialog.getString(StringResources.gw_update_progress, String.valueOf(dialog.progress)));
            }
        }
    }
}
