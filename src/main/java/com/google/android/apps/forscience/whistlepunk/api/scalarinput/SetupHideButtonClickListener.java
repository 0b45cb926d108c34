/*
 * On click, hands the setup's data source to its sensor connection through onSensorAttached. It
 * then makes the connect button INVISIBLE, which keeps its layout space, unlike GONE.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.view.View;

import com.bratelix.android.gtmlib.ViewIds;

/* Connects to the data source and hides the connect button. */
class SetupHideButtonClickListener implements View.OnClickListener {
    final VSTSensorSetup setup;

    SetupHideButtonClickListener(VSTSensorSetup setup) {
        this.setup = setup;
    }

    private void hideConnectButton() {
        setup.sensorConnection.onSensorAttached(setup.getDataSource());
        setup.findViewById(ViewIds.popover_connect_button).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        hideConnectButton();
    }
}
