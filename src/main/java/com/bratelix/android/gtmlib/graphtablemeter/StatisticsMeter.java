/*
 * A table meter whose tap, in locked orientation, opens a statistics dialog for the selected x
 * range instead of forwarding the tap to the selection helper.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;

import java.util.Iterator;
import java.util.List;

public class StatisticsMeter extends TableMeter {
    @Override protected void applySelection(GraphHelperSelection source, GtmBaseActivity gtmBaseActivity, GraphView gv) {
        if (gtmBaseActivity.isLockedOrientation()) {
            List worldXColumns = gv.getTraceColumns();
            // show statistics for the first trace that is not a prediction
            for (Iterator iterator = worldXColumns.iterator(); iterator.hasNext(); ) {
                DataColumn2 dc = (DataColumn2) iterator.next();
                if (dc.isPrediction()) continue;

                DataColumn2 worldXColumn = gv.getBaseColumn();
                StatisticsSummary ss = new StatisticsSummary();
                Double startWorldX = source.startValue(gv);
                Double endWorldX = source.endValue(gv);
                ss.compute(gv.getContext(), startWorldX, endWorldX, worldXColumn, dc, gv.getPersistent().xAxisMode);
                gtmBaseActivity.showDialog(GraphStatisticsDialog.newInstance(ss));
                return;
            }
        } else {
            // Outside locked orientation the tap goes to TableMeter, which forwards it to the
            // selection.
            super.applySelection(source, gtmBaseActivity, gv);
        }
    }
}
