/*
 * On click, opens the restore-calibration dialog only if the activity has no pending action,
 * gweaPending is false, the device-details fragment is not busy and DataWorld reports no changes.
 * Otherwise the click does nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

import com.bratelix.android.gtmlib.dataworld.DataWorld;

class GatedDialogClickListener implements android.view.View.OnClickListener {

    final DeviceDetailsDialog fragment;
    final GtmBaseActivity activity;

    GatedDialogClickListener(DeviceDetailsDialog fragment,
            GtmBaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if ( !activity.actionPending && !this.fragment.busy
                && !this.activity.gweaPending && ( !DataWorld.isChanged())) {
            final GtmDialogFragment dialogFragment = RestoreCalibrationDialog.newInstance();
            // showDialog queues this dialog if another one is open.
            activity.showDialog(dialogFragment);

        }
    }

}
