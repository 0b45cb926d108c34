/*
 * Click handler for the nag panel that does nothing; attaching it makes the panel consume taps.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class NagClickListener implements android.view.View.OnClickListener {
    final DialogHostActivity activity;

    NagClickListener(final DialogHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // empty
    }
}
