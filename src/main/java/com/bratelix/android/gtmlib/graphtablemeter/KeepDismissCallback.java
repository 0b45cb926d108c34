/*
 * Runs on a timer tick after the keep dialog closes. It hides the soft keyboard and sets the
 * activity window back to resize mode for the keyboard.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bratelix.android.sensor.TickListener;

class KeepDismissCallback implements TickListener {
    final KeepValueDialog owner;
    final GtmBaseActivity activity;

    KeepDismissCallback(final KeepValueDialog dialog, final GtmBaseActivity gtmA) {
        owner = dialog;
        activity = gtmA;
    }

    @Override
    public void onTick() {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With no focused view, a new View that is not attached to any window stands in, and
            // its window token is then null.
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY leaves a keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
