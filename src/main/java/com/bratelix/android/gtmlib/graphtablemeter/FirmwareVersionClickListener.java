/*
 * Opens a firmware update dialog that offers a version chosen from the device type and the parity
 * of the current version's last number.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class FirmwareVersionClickListener implements View.OnClickListener {

    final DeviceDetailsDialog fragment;
    final GtmBaseActivity activity;

    FirmwareVersionClickListener(DeviceDetailsDialog fragment, GtmBaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        final String currentVersion = String.valueOf(fragment.firmwareVersionText.getText());
        String minorVersion = null;
        final int i = currentVersion.lastIndexOf(".");
        // Takes exactly two characters after the last dot, so at least two characters must follow
        // it. For example, "1.94" gives 94, which is even, so a GoTemp is offered "1.93".
        final int lastVersionNumber = (Integer.valueOf(currentVersion.substring(i + 1,i + 3)));

        // pick the other firmware version depending on whether the current one is even or odd
        if (activity.getDataSource().isGoTemp()) {
            minorVersion = lastVersionNumber % 2 == 0 ? "1.93" : "1.94";
        } else if (activity.getDataSource().isGoWireless()) {
            minorVersion = lastVersionNumber % 2 == 0 ? "1.21" : "1.20";
        }

        // If the source is neither GoTemp nor GoWireless, minorVersion is still null when it is
        // passed here.
        FirmwareUpdateDialog2 dialog = FirmwareUpdateDialog2.newInstance(minorVersion, currentVersion, true);
        activity.showDialog(dialog);
    }

}
