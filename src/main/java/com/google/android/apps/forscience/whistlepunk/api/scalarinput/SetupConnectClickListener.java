/*
 * On click, opens a RestoreCalibrationDialog for the setup's sensor connection, but only while the
 * data source reports it is connected; otherwise the click does nothing.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.view.View;

import com.bratelix.android.gtmlib.graphtablemeter.RestoreCalibrationDialog;

class SetupConnectClickListener implements View.OnClickListener {

    final VSTSensorSetup setup;

    SetupConnectClickListener(VSTSensorSetup setup) {
        this.setup = setup;
    }

    @Override
    public void onClick(View v) {
        if (setup.getDataSource().isConnected()) {
            RestoreCalibrationDialog restore = RestoreCalibrationDialog.newInstanceWithSource(setup.sensorConnection);
            setup.showDialog(restore);
        }
    }
}
