/*
 * Click handler for the progress panel with an empty body, so taps on the panel trigger nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ProgressClickListener implements android.view.View.OnClickListener {
    final DialogHostActivity activity;

    ProgressClickListener(final DialogHostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // empty
    }
}
