/*
 * Handles the append choice of the append-or-new dialog. If the activity was already collecting
 * before the click, it may lock the screen orientation and updates the hint state. It then turns
 * collecting on and moves the table selection to the row after the display column's last valid
 * value. Finally it dismisses the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

class AppendDataListener implements DialogInterface.OnClickListener {
    final AppendOrNewDialog dialog;
    final GtmBaseActivity activity;

    AppendDataListener(final AppendOrNewDialog dialog,
            final GtmBaseActivity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        final GtmBaseActivity gtmActivity = activity;
        // This test runs before setCollecting(true) below, so the orientation lock and hints apply
        // only when collecting was already on at the time of the click.
        if (gtmActivity.isCollecting()) {
            // Now that we are collecting, prevent orientation changes.
            if (gtmActivity.dataSource.shouldLockOrientation()) {
                // The earlier requested orientation is kept in savedOrientation before the current
                // one is pinned.
                gtmActivity.savedOrientation = gtmActivity.getRequestedOrientation();
                gtmActivity.setRequestedOrientation(GraphUtils.getCurrentOrientation(activity));
                gtmActivity.orientationLocked = true;
            }
            // graph might be displaying data
            gtmActivity.setHintState(true, true);

        }

        GtmBaseActivity activity1 = ((GtmBaseActivity) dialog.getActivity());
        activity1.dataWorldService.setCollecting(true);
        final DataColumn2 next = DataWorld.getActiveDataSet().getDisplayColumn(activity1);
        // Selecting validSize + 1 puts the cursor one row past the last valid value, at the next
        // column position. For example, a column with five valid values gets row 6.
        activity1.getTableExecutive().setTableSelection(next.getValidSize() + 1, DataWorld.getNextColumnPosition());
        dialog1.dismiss();
    }

}
