/*
 * Click handler set on the splash layout by showSplash; its onClick does nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class SplashClickListener implements View.OnClickListener {

    final BleSourceDialogFragment owner;

    SplashClickListener(final BleSourceDialogFragment _owner) {
        owner = _owner;
    }

    @Override
    public void onClick(final View view) {
    }
}
