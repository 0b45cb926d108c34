/*
 * Closes the setup screen on click by calling finish on the VSTSensorSetup.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.view.View;

class SetupFinishClickListener implements View.OnClickListener {

    final VSTSensorSetup setup;

    SetupFinishClickListener(VSTSensorSetup setup) {
        this.setup = setup;
    }

    @Override
    public void onClick(View v) {
        setup.finish();
    }
}
