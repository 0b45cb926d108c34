/*
 * Shows the menu of data-source kinds and wires each entry to its own click listener, which
 * handles that kind from there. Bluetooth LE support is checked once in onCreate and handed to the
 * wireless-sources listener. The stream and wireless entries are made visible.
 */
package com.bratelix.android.graphicalanalysis;

import android.app.ActionBar;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;

import java.util.ArrayList;
import java.util.List;

public class SourceTypeSelectorActivity extends DialogHostActivity {
    protected LayoutInflater inflater;

    public static List sourceTypes = new ArrayList();

    private void enableHomeButton() {
        ActionBar actionBar = getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.src_type_selector_activity);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        enableHomeButton();
        // Read once at creation and passed to the wireless entry's listener, rather than checked
        // on every tap.
        boolean hasSystemFeature = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        TextView bluetoothSources = (TextView) findViewById(R.id.lqstream_sources);
        bluetoothSources.setVisibility(View.VISIBLE);
        bluetoothSources.setOnClickListener(new OpenStreamSelectorClickListener(this));
        TextView gw = (TextView) findViewById(R.id.wireless_sources);
        gw.setVisibility(View.VISIBLE);
        gw.setOnClickListener(new GwSourceClickListener(this, hasSystemFeature));

        TextView dataSharing = (TextView) findViewById(R.id.data_sharing);

        dataSharing.setOnClickListener(new WifiCheckClickListener(this));

        TextView builtInSensors = (TextView) findViewById(R.id.built_in_sensors);
        builtInSensors.setOnClickListener(new BuiltInSensorsClickListener(this));

        TextView manualEntry = (TextView) findViewById(R.id.manual_entry);
        manualEntry.setOnClickListener(new ManualSourceClickListener(this));
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Repeated on every resume so the up arrow is enabled whenever the screen returns.
        enableHomeButton();
    }
}
