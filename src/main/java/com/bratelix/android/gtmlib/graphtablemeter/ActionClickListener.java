/*
 * Click handler that forwards any view click to the dialog's dismissIfUnavailable, whichever view
 * was clicked.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ActionClickListener implements View.OnClickListener {

    final DeviceDetailsDialog fragment;

    ActionClickListener(DeviceDetailsDialog fragment) {
        this.fragment = fragment;
    }

    @Override public void onClick(View v) {
        fragment.dismissIfUnavailable();
    }

}
