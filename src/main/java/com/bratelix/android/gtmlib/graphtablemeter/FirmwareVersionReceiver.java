/*
 * Reads a firmware version string from the message extra and, for device and remote sources, may
 * offer a firmware update dialog. Both branches parse the same two digits and choose one of two
 * target strings by whether that number is even or odd. A dialog is shown only while details are
 * not shown and the number is below the branch's limit. Systems at KitKat or later get
 * FirmwareUpdateDialog2 with the raw message, and older ones get FirmwareUpdateDialog with the
 * host name.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

class FirmwareVersionReceiver extends BroadcastReceiver {

    final GtmBaseActivity activity;

    FirmwareVersionReceiver(GtmBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");

        if (activity.dataSource.isDeviceSource()) {
            // The version is the two characters after the last dot; for example, "1.2.34" gives
            // 34. The message must be non-null; without two digits there nothing is shown.
            int pinIndex = message.lastIndexOf('.');
            String part = message.substring(pinIndex + 1, Math.min(pinIndex + 3, message.length()));
            if (part.length() != 2 || !TextUtils.isDigitsOnly(part)) {
                return;
            }
            Integer version = Integer.valueOf(part);

            // Parity picks the target string; for example, 34 is even and gives 1.95, while 35
            // gives 1.94.
            if ((version % 2) == 0) {
                message = "1.95";
            } else {
                message = "1.94";
            }

            // Nothing is shown at 90 or above. For example, 34 on KitKat or later shows
            // FirmwareUpdateDialog2 with target 1.95 and the original message.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT &&
                    !activity.detailsShown && version < 90) {
                FirmwareUpdateDialog2 dialog = FirmwareUpdateDialog2.newInstance(
                        message, intent.getStringExtra(
                        "message"), false);
                activity.showDialog(dialog);
            } else if (!activity.detailsShown && version < 90) {
                FirmwareUpdateDialog dialog = FirmwareUpdateDialog.newInstance(message,
                        activity.getDataSource().getHostName());
                activity.showDialog(dialog);
            }
        } else if (activity.dataSource.isRemoteSource() || activity.dataSource.isRemoteSensorSource()) {
            // When the message has no dot, lastIndexOf gives -1 and the digits are read from the
            // start, so "12" gives 12.
            int pinIndex = message.lastIndexOf('.');
            String part = message.substring(pinIndex + 1, Math.min(pinIndex + 3, message.length()));
            if (part.length() != 2 || !TextUtils.isDigitsOnly(part)) {
                return;
            }
            Integer version = Integer.valueOf(part);

            if ((version % 2) == 0) {
                message = "1.21";
            } else {
                message = "1.20";
            }

            // The limit for remote sources is 20 instead of 90.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT &&
                    !activity.detailsShown&& version < 20) {
                FirmwareUpdateDialog2 dialog = FirmwareUpdateDialog2.newInstance(
                        message, intent.getStringExtra("message"), false);
                activity.showDialog(dialog);
            } else if (!activity.detailsShown && version < 20) {
                FirmwareUpdateDialog dialog = FirmwareUpdateDialog.newInstance(message,
                        activity.getDataSource().getHostName());
                activity.showDialog(dialog);
            }
        }
    }
}
