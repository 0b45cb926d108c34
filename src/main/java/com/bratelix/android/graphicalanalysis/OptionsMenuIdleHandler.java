/*
 * Asks the experiment activity to rebuild its options menu the next time the main message queue
 * becomes idle.
 */
package com.bratelix.android.graphicalanalysis;

import android.os.MessageQueue;

class OptionsMenuIdleHandler implements MessageQueue.IdleHandler {
    final ExperimentBaseActivity activity;

    OptionsMenuIdleHandler(ExperimentBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean queueIdle() {
        activity.invalidateOptionsMenu();
        // runs once, then removes itself
        return false;
    }
}
