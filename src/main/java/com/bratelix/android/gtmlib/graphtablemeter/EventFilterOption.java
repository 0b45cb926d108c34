package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.gtmlib.StringResources;

/**
 * Wrapper gives the label to display for the filter item in the filter dropdown,
 * along with the boolean to tell if it's for items with associated entries or ones that are marked.
 */
class EventFilterOption {
    // true -- items with associated entries, false -- marked items
    boolean withEntries;
    // i.e. "with associated data"
    String label;

    /**
     * The label comes from resources: the entries text when withEntries is true, the
     * selected-events text when it is false.
     */
    EventFilterOption(Context context, boolean withEntries) {
        this.withEntries = withEntries;
        this.label = (withEntries ? context.getString(StringResources.events_with_entry) : context.getString(StringResources.selected_events));
    }

}
