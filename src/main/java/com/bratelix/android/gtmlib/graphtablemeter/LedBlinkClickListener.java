/*
 * Asks the data-world service to blink the device LED, then shows a long toast telling the user to
 * check the device. The toast uses the fragment's activity as its context and appears on every
 * click.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.widget.Toast;

import com.bratelix.android.gtmlib.R;

class LedBlinkClickListener implements View.OnClickListener {

    final DeviceDetailsDialog fragment;
    final GtmBaseActivity activity;

    LedBlinkClickListener(DeviceDetailsDialog fragment, GtmBaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override public void onClick(View v) {
        activity.dataWorldService.blinkLed();
        Toast.makeText(fragment.getActivity(),
                fragment.getString(R.string.led_is_blinking_check_device), Toast.LENGTH_LONG).show();
    }

}
