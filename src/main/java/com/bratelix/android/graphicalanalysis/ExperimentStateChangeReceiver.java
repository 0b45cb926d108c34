/*
 * Applies a rename broadcast to the in-memory experiment list. The first entry whose name equals
 * the old name takes the new name and the current time as its last-modified time. The adapter is
 * told to redraw only when such an entry exists.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

class ExperimentStateChangeReceiver extends BroadcastReceiver {
    final ExperimentBaseActivity activity;

    ExperimentStateChangeReceiver(ExperimentBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * renames the matching experiment and refreshes the list when an experiment's name changes
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String oldName = intent.getStringExtra("extra_old_state");
        String name = intent.getStringExtra("extra_new_state");

        boolean found = false;
        for (ExperimentFile file : activity.experiments) {
            String fileName = file.getName();
            if (TextUtils.equals(fileName, oldName)) {
                found = true;
                file.setName(name);
                // Stamping the current time makes the renamed file the newest under
                // ExperimentFile's recency ordering.
                file.setLastModified(System.currentTimeMillis());
                break;
            }
        }
        if (found) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
