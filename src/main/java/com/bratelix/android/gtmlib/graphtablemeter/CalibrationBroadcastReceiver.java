/*
 * Feeds broadcast data into the owning GwCalibrationDialogFragment: "GwCalib" sets gwSlope,
 * gwIntercept and gwTimeMillis, and "columnLiveReadoutChanged" carries raw bytes that are scaled
 * into liveReadout, which the tick listener shows and the pH label clicks capture.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.nio.ByteBuffer;

class CalibrationBroadcastReceiver extends BroadcastReceiver {
    final GwCalibrationDialogFragment owner;

    CalibrationBroadcastReceiver(GwCalibrationDialogFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DialogHostActivity activity = (DialogHostActivity) owner.getActivity();
        if (activity == null) return;
        if (TextUtils.equals(intent.getAction(), "GwCalib")) {
            // Missing extras read as 0, so any "GwCalib" broadcast makes gwSlope and gwIntercept
            // non-null, which turns on the live readout display.
            owner.gwSlope = intent.getDoubleExtra("GwCalibSlope", 0);
            owner.gwIntercept = intent.getDoubleExtra("GwCalibIntercept", 0);
            owner.gwTimeMillis = intent.getLongExtra("GwCalibTimeMillis", 0);
        } else if (TextUtils.equals(intent.getAction(), "columnLiveReadoutChanged")) {
            byte[] bytes = intent.getByteArrayExtra("message");
            if (bytes != null) {
                // little-endian raw value
                short rawAdcVoltageValue = ByteBuffer.wrap(new byte[]{bytes[1], bytes[0]}).getShort();
                // Example: raw 1600 gives 1.025390625 * 1600 / 16.0 = 102.539..., which the int
                // cast truncates to 102.
                owner.liveReadout = (int) (
                        1.025390625
                        * rawAdcVoltageValue / 16.0
                );
            }
        }
    }
}
