/*
 * Applies an x-axis pick from XAxisChoiceDialog. It looks up the named column, and when leaving
 * row-number mode or choosing a column other than the graph's base column, it switches the graph,
 * clears the hint state and refreshes. The dialog closes in every case.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

class XAxisChoiceListener implements DialogInterface.OnClickListener {

    final XAxisChoiceDialog dialog;
    final CharSequence[] items;
    final GraphTableExecutive controller;
    final GtmBaseActivity activity;
    final DataColumn2 xColumn;

    XAxisChoiceListener(XAxisChoiceDialog dialog, CharSequence[] items,
            GraphTableExecutive controller, GtmBaseActivity activity, DataColumn2 xColumn) {
        this.dialog = dialog;
        this.items = items;
        this.controller = controller;
        this.activity = activity;
        this.xColumn = xColumn;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DataColumn2 newXAxisColumn = DataWorld.findColumnByName(items[which].toString());

        // if we have row number as our x-axis mode, change back to the appropriate choice.
        if (controller.getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM)) {
            // Leaving row-number mode switches to trace mode first, so even picking the same
            // column takes effect.
            controller.setXMode(XAxisMode.X_MODE_TRACE);
            controller.onColumnChanged(newXAxisColumn, this.dialog.getArguments().getInt("graphIndex"), true);
            activity.setHintState(false, true);
            controller.refresh();
        } else if (xColumn == null || !TextUtils.equals(xColumn.getColumnName(), newXAxisColumn.getColumnName())){
            // If we did change the column, replace the graph
            controller.onColumnChanged(newXAxisColumn, this.dialog.getArguments().getInt("graphIndex"), true);
            activity.setHintState(false, true);
            controller.refresh();
        }
        // Picking the column that is already shown leads here and only closes the dialog.
        dialog.dismiss();
    }
}
