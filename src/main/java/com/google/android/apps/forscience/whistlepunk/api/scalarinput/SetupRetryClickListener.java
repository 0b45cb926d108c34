/*
 * On click, hands the work to the setup's refreshUnits; the clicked view is not used.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.view.View;

class SetupRetryClickListener implements View.OnClickListener {
    final VSTSensorSetup setup;

    SetupRetryClickListener(VSTSensorSetup setup) {
        this.setup = setup;
    }

    @Override
    public void onClick(View view) {
        setup.refreshUnits();
    }
}
