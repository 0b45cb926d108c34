/*
 * On confirmation, calls onSample with three null arguments. Without a source, it calls the
 * activity's service and then reopens device details. With a source, it calls the static source
 * only.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

/**Reset calibration to factory default */
class RestoreCalibrationPositiveListener implements DialogInterface.OnClickListener {
    RestoreCalibrationPositiveListener(RestoreCalibrationDialog owner) {
        this.owner=owner;
    }

    final RestoreCalibrationDialog owner;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // hasSource was captured when the dialog was created, so this branch matches the source
        // the dialog was opened for.
        if(!owner.hasSource) {
            final GtmBaseActivity activity = (GtmBaseActivity) owner.getActivity();
            activity.dataWorldService.onSample(null, null, null);
            DeviceDetailsDialog f = DeviceDetailsDialog.newInstance();
            activity.showDialog(f);
        }
        else{
            RestoreCalibrationDialog.source.onSample(null,null,null);
        }
    }
}
