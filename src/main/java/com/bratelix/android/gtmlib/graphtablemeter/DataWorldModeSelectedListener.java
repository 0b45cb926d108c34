/*
 * Reacts to a spinner choice of data collection mode. It stores the choice in the panel's shared
 * static field, logs it next to the mode the data world currently uses, and rebuilds the
 * collection panel in the given container.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

final class DataWorldModeSelectedListener implements AdapterView.OnItemSelectedListener {
    final ViewGroup container;
    final GtmBaseActivity activity;

    DataWorldModeSelectedListener(ViewGroup container, GtmBaseActivity activity) {
        this.container = container;
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Position 0 picks time-based collection and any other position picks event mode; this
        // only records the displayed choice, which is applied later when the options are
        // confirmed.
        DataCollectionPanel.currentMode = (pos == 0 ? CollectionMode.MODE_TIME : CollectionMode.MODE_EVENT);
        LogSettings.log(LogCategory.BleedingEdge, null, "selected  " + DataCollectionPanel.currentMode + " data world mode " + DataWorld.getDataMode());
        DataCollectionPanel.updateCollectionPanel(container, activity);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
