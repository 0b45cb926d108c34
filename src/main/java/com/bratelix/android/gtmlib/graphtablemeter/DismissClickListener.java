/*
 * Dialog button handler that only calls handleRetry on the SensorErrorDialogFragment it was
 * created with, ignoring the dialog and the button index.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener
{
    final SensorErrorDialogFragment owner;

    DismissClickListener(SensorErrorDialogFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        owner.handleRetry();
    }
}
