package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The collection mode spinner's adapter: one plain row per mode name, in the order given
 * (DataCollectionPanel passes time-based first, then event-based).
 */
class ModeSpinnerAdapter extends ArrayAdapter<String> {

    ModeSpinnerAdapter(Context context, String[] modes) {
        super(context, android.R.layout.simple_spinner_item, modes);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
