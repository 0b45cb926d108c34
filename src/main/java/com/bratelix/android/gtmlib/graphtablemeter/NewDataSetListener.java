/*
 * Handles the new-data-set choice by copying the active data set into a new one and announcing it.
 * If collecting was already on, it may lock orientation and updates the hint state. It then turns
 * collecting on, shows the executives, moves the table to its latest data and dismisses the
 * dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

import com.bratelix.android.gtmlib.dataworld.DataWorld;

class NewDataSetListener implements DialogInterface.OnClickListener {
    final AppendOrNewDialog dialog;

    NewDataSetListener(final AppendOrNewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        GtmBaseActivity activity = ((GtmBaseActivity) dialog.getActivity());

        // The copy is made before collecting is turned on below, so the new set already exists
        // when collection starts.
        activity.notifyDataSetAdded(DataWorld.copyDataSet(activity));

        // This is checked before setCollecting(true), so it reflects the state before the click.
        if (activity.isCollecting()) {
            // Now that we are collecting, prevent orientation changes.
            if (activity.dataSource.shouldLockOrientation()) {
                activity.savedOrientation = activity.getRequestedOrientation();
                activity.setRequestedOrientation(GraphUtils.getCurrentOrientation(activity));
                activity.orientationLocked = true;
            }
            // graph might be displaying data
            activity.setHintState(true, true);
        }

        activity.dataWorldService.setCollecting(true);
        activity.showExecutives();
        activity.getTableExecutive().ensureLatestVisible(0);
        dialog1.dismiss();        
    }
}
