/*
 * Gives a view a click listener that ignores clicks; attaching it still makes the view clickable.
 */
package com.bratelix.android.graphicalanalysis;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
    final LQStreamSelectorActivity activity;

    NoOpClickListener(LQStreamSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Intentionally does nothing
    }
}
