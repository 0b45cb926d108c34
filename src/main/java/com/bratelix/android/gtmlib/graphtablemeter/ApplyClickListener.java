/*
 * Button handler for a SensorErrorDialogFragment. It marks the owner activity's sensor active,
 * restarts that activity's dataWorldService on its current data source, and then refreshes the
 * action bar.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class ApplyClickListener implements DialogInterface.OnClickListener
{
    final SensorErrorDialogFragment owner;

    ApplyClickListener(SensorErrorDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        (owner.activity).setSensorActive(true);
        // The restart is given the data source read at click time, so whatever source the activity
        // holds now is the one that runs.
        owner.activity.dataWorldService.restart(owner.activity.getDataSource());

        (owner.activity).updateActionBar();
    }
}
