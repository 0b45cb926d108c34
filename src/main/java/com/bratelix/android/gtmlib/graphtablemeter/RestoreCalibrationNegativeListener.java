/*
 * When the restore dialog is cancelled, reopens the device details dialog, but only if the restore
 * dialog was created without a static source.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

/*Cancel reset of calibration data */
class RestoreCalibrationNegativeListener implements DialogInterface.OnClickListener {
    RestoreCalibrationNegativeListener(RestoreCalibrationDialog owner) {
        this.owner = owner;
    }
    final RestoreCalibrationDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(!owner.hasSource) {
            ((GtmBaseActivity) owner.getActivity()).showDialog(DeviceDetailsDialog.newInstance());
        }
    }
}
