/*
 * OK handler for the column editor. It writes the name and units from the two fields back onto the
 * column. It then has the table lay that column out again and tells the activity that the column
 * with this unique id changed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;
import android.widget.EditText;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;

class SaveColumnListener implements DialogInterface.OnClickListener {
    final EditColumnDialog dialog;
    final DataColumn2 column;
    final EditText nameField;
    final EditText unitsField;
    final GraphTableController table;
    final GtmBaseActivity activity;

    SaveColumnListener(final EditColumnDialog dialog, final DataColumn2 column,
            final EditText colNameEditText,
            final EditText colUnitsEditText, final GraphTableController tableExecutive,
            final GtmBaseActivity activity) {
        this.dialog = dialog;
        this.column = column;
        this.nameField = colNameEditText;
        this.unitsField = colUnitsEditText;
        this.table = tableExecutive;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog2, int which) {
        // Text is stored exactly as typed, so an empty field sets an empty name or empty units.
        column.setColumnName(nameField.getText().toString());
        column.setUnits(unitsField.getText().toString());
        // The layout update comes after both setters, so it uses the new name and units.
        table.updateColumnLayout(column);
        activity.notifyExecutivesColumn(column.getUniqueId());

    }
}
