/*
 * Clicking the pH 4 label captures the current liveReadout: it is shown in the label and stored in
 * pointReadings under PH4_VALUE.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class CalibrationPh4ClickListener implements View.OnClickListener {
    final GwCalibrationDialogFragment owner;

    CalibrationPh4ClickListener(GwCalibrationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View _v) {
        // set the readout for pH 4
        owner.ph4Label.setText(String.format("%d", owner.liveReadout));
        NamedValue eval = new NamedValue(owner.ph4Label.getText().toString(), null);
        GraphUtils.parseValue(eval);
        // With no readout yet, liveReadout is null, so a null entry is stored;
        // pointReadings.size() counts it but buildPoints skips it.
        owner.pointReadings.put(GwCalibrationDialogFragment.PH4_VALUE, owner.liveReadout);
    }
}
