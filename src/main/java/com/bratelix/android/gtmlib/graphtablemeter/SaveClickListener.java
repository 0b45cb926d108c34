/*
 * Saves only when the owner marks the calibration as both saved and valid. Otherwise the click
 * does nothing and the dialog stays open. On saving, it sends the intercept, the slope and the
 * current time to onSample, then dismisses the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

/** Saves the calibration when the positive button is clicked */
class SaveClickListener implements View.OnClickListener {
    final PositiveButtonOnShowListener parent;

    SaveClickListener(PositiveButtonOnShowListener owner) {
        this.parent = owner;
    }

    @Override
    public void onClick(View v) {
        if(parent.owner.calibrationSaved && parent.owner.calibrationValid) {
            if (parent.owner.sensorSetupMode) {
                // In setup mode the values go to the fragment's static dataSource, and no details
                // dialog is reopened.
                GwCalibrationDialogFragment.dataSource.onSample(parent.owner.intercept, parent.owner.slope, Long.valueOf(System.currentTimeMillis()));
                parent.owner.dismiss();
            } else {
                ((GtmBaseActivity) parent.owner.getActivity()).dataWorldService.onSample(parent.owner.intercept, parent.owner.slope, Long.valueOf(System.currentTimeMillis()));
                parent.owner.dismiss();
                // Outside setup mode, the device details dialog is shown again after dismissal.
                final DeviceDetailsDialog newFragment = DeviceDetailsDialog.newInstance();
                ((DialogHostActivity) parent.owner.getActivity()).showDialog(newFragment);
            }
        }
    }
}
