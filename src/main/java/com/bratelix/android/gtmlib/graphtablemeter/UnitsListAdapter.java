/*
 * Builds the two rows of the units list, with row 0 as primary and row 1 as secondary. Each row is
 * tagged with its UnitOption and given a UnitItemClickListener. While building a row, the adapter
 * stores the row view and its radio button in fields of the details dialog, which the click
 * listener later uses to disable the rows.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bratelix.android.gtmlib.R;

import java.util.List;

class UnitsListAdapter extends ArrayAdapter {

    final DeviceDetailsDialog fragment;
    /**
     * Set after the first row built while firmware is hidden, so the initial check marks are
     * applied once per adapter.
     */
    private boolean unitsChecked;
    List units;
    private final Activity activity;


    public UnitsListAdapter(DeviceDetailsDialog fragment,
            Activity activity, List objects) {
      super(activity, R.layout.gw_units_list_item, objects);
      this.fragment = fragment;
      this.activity = activity;
      units = objects;
    }

    @Override public View getView(final int position, View convertView,
            ViewGroup parent) {
        // A recycled view is reused only if its tag's role matches this position. Otherwise a
        // fresh row is inflated so its listener and the fragment fields match the position.
        if (convertView == null
                || ((UnitOption) convertView.getTag()).isPrimary != (position == 0)) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.gw_units_list_item, fragment.unitsListView, false);
            final UnitOption option = new UnitOption(fragment, position == 0);
            RadioButton radioButton = (RadioButton) convertView
                    .findViewById(R.id.ble_details_units_radio);
            // The primary row fills fahrenheitRadio and unitsDividerBottom, the secondary row
            // fills celsiusRadio and unitsDividerTop, as named.
            if (option.isPrimary) {
                fragment.fahrenheitRadio = radioButton;
                fragment.unitsDividerBottom = convertView;
            } else {
                fragment.celsiusRadio = radioButton;
                fragment.unitsDividerTop = convertView;
            }
            convertView.setOnClickListener(new UnitItemClickListener(this, option));
            convertView.setTag(option);
            // Row 0 starts checked when sdsEnabled is true, and row 1 otherwise.
            if (!fragment.showFirmware && !unitsChecked) {
                fragment.unitsListView.setItemChecked(0, fragment.sdsEnabled);
                fragment.unitsListView.setItemChecked(1, !fragment.sdsEnabled);
                unitsChecked = true;
            }
        }
        // The label is reapplied on every call, including when a recycled view is reused.
        final UnitOption option = (UnitOption) convertView.getTag();
        final TextView text = (TextView) convertView
                .findViewById(R.id.ble_details_units_text);
        text.setText(option.label);
        return convertView;
    }
}
