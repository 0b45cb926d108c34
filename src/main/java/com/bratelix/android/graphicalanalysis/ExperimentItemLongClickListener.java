/*
 * Starts selection mode on a long press of a saved experiment and checks that item. Long presses
 * on the placeholder, and any made while selection mode is already active, change nothing.
 */
package com.bratelix.android.graphicalanalysis;

import android.view.View;
import android.widget.AdapterView;

class ExperimentItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final ExperimentBaseActivity activity;

    ExperimentItemLongClickListener(ExperimentBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> v, View view, int position, long id) {
        if (activity.actionMode == null) {
            ExperimentFile experimentFile = activity.experiments.get(position);
            if (!experimentFile.isCreateNew()) {
                // Start the contextual action bar for the selected experiment
                activity.actionMode = activity.startActionMode(activity.actionModeCallback);
                activity.experimentGrid.setItemChecked(position, true);
                activity.updateActionModeTitle();
            }
        }
        // Returning true consumes the long press even when nothing was started, so no ordinary
        // click follows it.
        return true;
    }
}
