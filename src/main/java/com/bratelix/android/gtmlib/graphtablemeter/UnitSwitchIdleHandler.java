/*
 * Runs the deferred unit change. It first marks the fragment busy, so further unit taps are
 * ignored, then calls the activity's onChangeUnits. Returning false removes the handler from the
 * queue after one run.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.MessageQueue;

class UnitSwitchIdleHandler implements MessageQueue.IdleHandler {

    final UnitItemClickListener listener;
    final GtmBaseActivity activity;

    UnitSwitchIdleHandler(UnitItemClickListener unitItemClickListener,
            GtmBaseActivity activity) {
        this.listener = unitItemClickListener;
        this.activity = activity;
    }

    @Override public boolean queueIdle() {
        listener.adapter.fragment.busy = true;
        activity.onChangeUnits();
        return false;
    }
}
