/*
 * Click handler for the data collection panel's cancel button; its only action is to ask the
 * activity to hide the data collection options.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

final class CancelButtonListener implements View.OnClickListener
{
    final GtmBaseActivity activity;

    CancelButtonListener(GtmBaseActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.hideDataCollectionOptions();
    }
}
