/*
 * Records the pH 10 calibration point: a click shows the current liveReadout as an integer in the
 * label and stores it in pointReadings under PH10_VALUE, replacing any earlier capture.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class CalibrationPh10ClickListener implements View.OnClickListener {
    final GwCalibrationDialogFragment owner;

    CalibrationPh10ClickListener(GwCalibrationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View _v) {
        // set the readout for pH 10
        owner.ph10Label.setText(String.format("%d", owner.liveReadout));
        NamedValue namedValue = new NamedValue(owner.ph10Label.getText().toString(), 10.0);
        GraphUtils.parseValue(namedValue);
        owner.pointReadings.put(GwCalibrationDialogFragment.PH10_VALUE, owner.liveReadout);
    }
}
