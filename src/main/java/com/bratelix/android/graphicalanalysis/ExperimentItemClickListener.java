/*
 * Handles taps on the experiment grid. Outside selection mode, a tap on the placeholder creates a
 * new experiment, and a tap on a saved file opens it in the GTM screen, with its source,
 * old-format and canned flags as extras. While an action mode is active, the tap only refreshes
 * the action mode title.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;

class ExperimentItemClickListener implements AdapterView.OnItemClickListener {
    final ExperimentBaseActivity activity;

    ExperimentItemClickListener(ExperimentBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (activity.actionMode == null) {
            ExperimentFile experimentFile = activity.experiments.get(position);
            if (experimentFile.isCreateNew()) {
                activity.createNewExperiment();
                // Unchecks the placeholder so the tap leaves no item selected.
                activity.experimentGrid.setItemChecked(position, false);
            } else {
                Sensor2 selectedDataSource = new Sensor2(experimentFile.getName(),
                        experimentFile.isCannedFile(activity));
                Intent intent = new Intent(activity, GtmBaseActivity.class);
                intent.putExtra("selectedDataSource", selectedDataSource);
                intent.putExtra("OldFileFormat", experimentFile.isOldDBFormat());
                intent.putExtra("CannedFile", experimentFile.isCannedFile(activity));
                activity.startActivity(intent);
            }
        } else {
            activity.updateActionModeTitle();
        }
    }
}
