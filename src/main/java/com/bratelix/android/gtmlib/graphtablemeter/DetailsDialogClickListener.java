/*
 * When the dialog button is pressed, reopens a new DeviceDetailsDialog through the host activity,
 * except in sensor setup mode, where it does nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

/**
 * Go back to details dialog
 */
class DetailsDialogClickListener implements DialogInterface.OnClickListener {
    DetailsDialogClickListener(GwCalibrationDialogFragment owner) {
        this.owner = owner;
    }

    final GwCalibrationDialogFragment owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!owner.sensorSetupMode) {
            DeviceDetailsDialog deviceDetailsDlg = new DeviceDetailsDialog();
            final DeviceDetailsDialog newFragment = deviceDetailsDlg.newInstance();
            DialogHostActivity activity = (DialogHostActivity) owner.getActivity();
            activity.showDialog(newFragment);
        }
    }
}
