package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.ProbeMode;

/**
 * An EventModeItemClickListener is an OnItemClickListener for changing events
 * collection mode in GraphTableMeter.
 */
final class EventModeItemClickListener implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // clear all choices
        for (int i = 0; i < parent.getCount(); i++) {
            // Every one of the parent's first getCount() children must contain the events radio,
            // so only one radio stays checked afterwards.
            RadioButton radio = (RadioButton) parent.getChildAt(i).findViewById(ViewIds.data_collection_events_mode_radio);
            radio.setChecked(false);
        }
        // check the selected one
        RadioButton radio = (RadioButton) view.findViewById(ViewIds.data_collection_events_mode_radio);
        radio.setChecked(true);
        // record which event type is selected for UI display (but not collecting)
        // 0 is EWE mode, 1 is SE mode
        if (position == 0 && ! DataCollectionPanel.displayedEventMode.equals(ProbeMode.MODE_EWE)) {
            // Only the displayed event mode changes here. Collecting in it waits for
            // EventColumnClickListener. A position other than 0 or 1 leaves the mode unchanged.
            DataCollectionPanel.displayedEventMode = ProbeMode.MODE_EWE;
        } else if (1 == position && ! DataCollectionPanel.displayedEventMode.equals(ProbeMode.MODE_SE)) {
            DataCollectionPanel.displayedEventMode = ProbeMode.MODE_SE;
        }
    }

}
