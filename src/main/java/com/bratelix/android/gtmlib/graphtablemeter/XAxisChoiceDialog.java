/*
 * Lets the user pick which column a graph plots on its x axis. The list comes from the data
 * world's non-graph columns, and the current choice is preselected. The picked item goes to
 * XAxisChoiceListener, which changes the graph through the executive. The graph index travels in
 * the arguments so the listener can read it back.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

import java.util.ArrayList;

public class XAxisChoiceDialog extends GtmDialogFragment {
    public XAxisChoiceDialog() {

    }

    public static XAxisChoiceDialog newInstance(int graphIndex) {
        XAxisChoiceDialog dialog = new XAxisChoiceDialog();
        Bundle args = new Bundle();
        args.putInt("graphIndex", graphIndex);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns the data world's non-graph column names as a raw list; callers cast each element to
     * String.
     */
    public ArrayList getColumnNames() {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        return DataWorld.getNonGraphColumnNames();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedinstanceState) {
        int selected;
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        GraphTableExecutive controller = activity.getCurrentExecutive();
        GraphView gv = controller.getGraph(getArguments().getInt("graphIndex"));

        ArrayList columnNames = getColumnNames();
        CharSequence[] items = new CharSequence[columnNames.size()];

        // -1 makes setSingleChoiceItems check no item, which stays so when the graph's base column
        // is not in the list.
        selected = -1;
        DataColumn2 xColumn = gv.getBaseColumn();

        for (int i = 0; i < columnNames.size(); i++) {
            String columnName = (String) columnNames.get(i);

            items[i] = columnName;
            // check to see if this is the x-axis choice.
            if (! controller.getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM) &&
                    xColumn != null && TextUtils.equals(columnName, xColumn.getColumnName())) {
                selected = i;
            }
        }

        // With five columns this preselects index 4; with an empty list Math.max keeps it at 0
        // instead of -1.
        if (controller.getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM)) {
            // if this was rownum in a graph we show the last choice as the current so the user has to really
            // choose what they want.
            selected = Math.max(0,columnNames.size() - 1);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(StringResources.choose_x_axis);

        alertDialogBuilder.setSingleChoiceItems(items, selected,
                new XAxisChoiceListener(this, items, controller, activity, xColumn));

        alertDialogBuilder.setNegativeButton(getString(StringResources.cancel), null);

        Dialog dialog = alertDialogBuilder.create();
        // Unlike the update dialog, this one closes on an outside touch and leaves the x axis
        // unchanged.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
