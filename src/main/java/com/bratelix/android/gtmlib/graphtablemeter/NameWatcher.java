/*
 * Renames a prediction trace column as its name field is edited. After each change it picks a
 * name, makes it unique among the other prediction-Y columns, and stores it only if it differs
 * from the current one.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.sensor.SensorUtils;

import java.util.ArrayList;
import java.util.List;

class NameWatcher implements TextWatcher {
    final GraphTableController owner;
    final DataColumn2 sensor;

    NameWatcher(GraphTableController x, DataColumn2 c) {
        owner = x;
        sensor = c;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        String text = s.toString();
        // An empty field falls back to the default trace name resource, so clearing the field does
        // not give the column an empty name.
        if (TextUtils.isEmpty(text)) {
            text = owner.activity.getString(StringResources.graph_prediction_trace_name);
        }
        // Only other columns are collected, so a column that keeps its own name does not clash
        // with itself.
        final List<String> taken = new ArrayList();
        for (final DataColumn2 cc : DataWorld.getAllColumns()) {
            if ((cc != sensor) && cc.isPredictionY()) {
                taken.add(cc.getColumnName());
            }
        }
        // Keep other traces from having the same name
        text = SensorUtils.makeUnique(taken, text, false);
        // Only a real change stores the name, notifies the executives by the column's unique id
        // and marks the options menu dirty, so retyping the same text triggers nothing.
        if (!TextUtils.equals(text, sensor.getColumnName())) {
            sensor.setColumnName(text);
            owner.activity.notifyExecutivesColumn(sensor.getUniqueId());
            owner.activity.setOptionsMenuDirty(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
