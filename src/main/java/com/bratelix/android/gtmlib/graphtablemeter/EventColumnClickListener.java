/*
 * Applies the collection options when they are confirmed. If the chosen mode differs from the data
 * world's mode, or the panel reports a changed setting, it reads the event column name and units
 * from the panel's text fields and passes them, with the chosen and displayed event modes, to the
 * activity. It then hides the options panel.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

/**
 * An EventColumnClickListener is an OnClickListener used for applying the data
 * collection mode chosen in the collection options.
 */
final class EventColumnClickListener implements View.OnClickListener {

    final ViewGroup container;
    final GtmBaseActivity activity;

    EventColumnClickListener(ViewGroup container, GtmBaseActivity activity) {
        this.container = container;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // When nothing changed, the activity is not asked to set the mode again, but the options
        // panel is still hidden.
        if (!DataCollectionPanel.currentMode.equals(DataWorld.getDataMode()) || DataCollectionPanel.isModeChanged(container, activity)) {
            // tell the Main activity
            String columnName = ((EditText) container.findViewById(ViewIds.data_collection_editable_event_column_name)).getText().toString();
            String columnUnits = ((EditText) container.findViewById(ViewIds.data_collection_editable_event_column_units)).getText().toString();
            activity.setCollectionMode(DataCollectionPanel.currentMode, DataCollectionPanel.displayedEventMode,
                    columnName, columnUnits);
        }
        activity.hideDataCollectionOptions();
    }

}
