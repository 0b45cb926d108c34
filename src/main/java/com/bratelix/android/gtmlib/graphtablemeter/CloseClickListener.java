/*
 * Dialog button handler that passes every click to its SensorErrorDialogFragment's handleRetry,
 * whichever button index and dialog it receives.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class CloseClickListener implements DialogInterface.OnClickListener
{
    final SensorErrorDialogFragment owner;

    CloseClickListener(SensorErrorDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.handleRetry();
    }
}
