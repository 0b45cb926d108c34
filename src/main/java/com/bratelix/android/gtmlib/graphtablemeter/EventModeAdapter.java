/*
 * List adapter for the two event filter rows in the data collection panel. Each row is inflated
 * from the events-mode layout and tagged with an EventFilterOption. Its radio button starts
 * checked when DataCollectionPanel.displayedEventMode matches that option, and its text comes from
 * the tagged option's label.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.ProbeMode;

import java.util.List;

class EventModeAdapter extends ArrayAdapter
{
    private final Activity hostActivity;

    List modes;

    final ListView listView;

    final GtmBaseActivity gtmActivity;

    public EventModeAdapter(Activity hostActivity, List objects, ListView listView, GtmBaseActivity gtmActivity)
    {
        // The layout passed to the superclass is never used for rows, because getView inflates its
        // own layout.
        super(hostActivity, LayoutResources.gw_units_list_item, objects);
        this.hostActivity = hostActivity;
        this.listView = listView;
        this.gtmActivity = gtmActivity;
        modes = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View listItem = convertView;

        if (listItem == null) 
        {
            final LayoutInflater inflater = hostActivity.getLayoutInflater();
            // Inflating against the list with attachToRoot false gives the row the list's layout
            // parameters without adding it to the list.
            listItem = inflater.inflate(LayoutResources.data_collection_events_mode_list_item, listView, false);

            // The option is rebuilt from the position alone: row 0 is the with-entries option and
            // any other row is not, whatever the backing list holds.
            EventFilterOption filterOption = new EventFilterOption(gtmActivity, position == 0);
            final RadioButton button = (RadioButton)listItem.findViewById(ViewIds.data_collection_events_mode_radio);
            // MODE_EWE checks the with-entries row and MODE_SE the other one; any other mode
            // leaves both unchecked. This runs only when a view is first inflated, so a recycled
            // row keeps its earlier check state.
            if (DataCollectionPanel.displayedEventMode.equals(ProbeMode.MODE_EWE) && filterOption.withEntries)
                button.setChecked(true);
            else if (DataCollectionPanel.displayedEventMode.equals(ProbeMode.MODE_SE) && !filterOption.withEntries)
                button.setChecked(true);

            listItem.setTag(filterOption);
        }

        // The label is read from the tag set when the view was inflated, so a recycled view shows
        // the option it was created for.
        EventFilterOption filterOption = (EventFilterOption) listItem.getTag();
        TextView textView = (TextView)listItem.findViewById(ViewIds.data_collection_events_mode_text);
        textView.setText(filterOption.label);
        
        return listItem;
    }
}
