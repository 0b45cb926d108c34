/*
 * Clicking the pH 7 label captures the current liveReadout into the label and into pointReadings
 * under PH7_VALUE, where the tick listener pairs it with the pH typed for that buffer.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class CalibrationPh7ClickListener implements View.OnClickListener {
    final GwCalibrationDialogFragment owner;

    CalibrationPh7ClickListener(GwCalibrationDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View _v) {
        // set the readout for pH 7
        owner.ph7Label.setText(String.format("%d", owner.liveReadout));
        NamedValue namedValue = new NamedValue(owner.ph7Label.getText().toString(), 7.0);
        GraphUtils.parseValue(namedValue);
        // A repeat click overwrites the earlier capture for this buffer.
        owner.pointReadings.put(GwCalibrationDialogFragment.PH7_VALUE, owner.liveReadout);
    }
}
