/*
 * Dialog button handler that disconnects the owner activity's sensor and then calls
 * rollbackReconnect on it, in that order, ignoring which button was pressed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class RefreshClickListener implements DialogInterface.OnClickListener
{
    final SensorErrorDialogFragment owner;

    RefreshClickListener(SensorErrorDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        (owner.activity).disconnectSensor();

        owner.activity.rollbackReconnect();
    }
}
