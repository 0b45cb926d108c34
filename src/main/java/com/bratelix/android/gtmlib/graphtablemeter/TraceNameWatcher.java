/*
 * Renames a prediction trace column as its name is edited. After each edit it falls back to a
 * default name on empty text, then makes the name unique among the other prediction columns. Only
 * when the result differs from the current name does it set the name, notify the executives and
 * mark the options menu dirty.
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

class TraceNameWatcher implements TextWatcher {
    final GraphTableMeter gtm;
    final DataColumn2 column;

    TraceNameWatcher(GraphTableMeter gtm, DataColumn2 column) {
        this.gtm = gtm;
        this.column = column;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String traceName = editable.toString();
        if (TextUtils.isEmpty(traceName))
            traceName = gtm.activity.getString(StringResources.graph_prediction_trace_name);

        String unique;
        {
            ArrayList<String> existing = new ArrayList<>();
            // The column being renamed is excluded, so keeping its own name does not count as a
            // clash.
            for (DataColumn2 col1 : DataWorld.getAllColumns()) {
                if (col1 != column && col1.isPredictionY())
                    existing.add(col1.getColumnName());
            }
            unique = SensorUtils.makeUnique(existing, traceName, false);
        }

        // Edits that leave the resolved name unchanged cause no notification or menu rebuild.
        if (!TextUtils.equals(unique, column.getColumnName())) {
            column.setColumnName(unique);
            gtm.activity.notifyExecutivesColumn(column.getUniqueId());
            gtm.activity.setOptionsMenuDirty(true);
        }

    }
}
