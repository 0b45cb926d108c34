/*
 * Click handler for the nag panel's done button; it hides the nag panel through the host activity.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class NagDoneClickListener implements android.view.View.OnClickListener {
    final DialogHostActivity activity;

    NagDoneClickListener(final DialogHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideNag();
    }
}
