/*
 * On click, calls onResumeSource on the setup's sensor connection and shows a long toast with the
 * led-blinking message, using the setup as the Context.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.view.View;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;

class SetupBlinkLedClickListener implements View.OnClickListener {

    final VSTSensorSetup setup;

    SetupBlinkLedClickListener(VSTSensorSetup setup) {
        this.setup = setup;
    }

    @Override
    public void onClick(View v) {
        setup.sensorConnection.onResumeSource();
        Toast.makeText(setup, setup.getString(StringResources.led_is_blinking_check_device), Toast.LENGTH_LONG).show();
    }
}
