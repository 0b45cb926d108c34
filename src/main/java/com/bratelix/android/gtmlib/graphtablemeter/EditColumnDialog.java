/*
 * Shows a dialog for editing a column's name and units. The column is looked up in DataWorld by
 * the id stored in the fragment arguments, and its current name and units fill two text fields. OK
 * hands the fields to SaveColumnListener, which writes them back and updates the table and the
 * activity.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

public class EditColumnDialog extends GtmDialogFragment {

    public static EditColumnDialog newInstance(String columnId) {
        EditColumnDialog f = new EditColumnDialog();
        final Bundle args = new Bundle();
        // The id is kept in the arguments bundle so the dialog finds its column again if the
        // fragment is recreated.
        args.putString("columnId", columnId);
        f.setArguments(args);
        return f;
    }

    /**
     * called by android system
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        final GraphTableController tableExecutive = activity.getTableExecutive();

        // the column that we are editing
        final DataColumn2 column = DataWorld.getColumn(getArguments().getString("columnId"));

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        final LayoutInflater inflater = activity.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        final ViewGroup content = (ViewGroup) inflater.inflate(
                LayoutResources.gtm_table_column_edit, null);
        builder.setView(content);
        EditText colNameEditText = (EditText) content.findViewById(ViewIds.column_name);
        colNameEditText.setText(column.getColumnName());
        EditText colUnitsEditText = (EditText) content.findViewById(ViewIds.column_units);
        colUnitsEditText.setText(column.getUnits());

        // The fields are read only when OK is pressed; typing alone changes nothing on the column.
        builder.setPositiveButton(getString(StringResources.ok),
                new SaveColumnListener(this,column,colNameEditText,colUnitsEditText,tableExecutive,activity));
        // A null listener means this button only closes the dialog.
        builder.setNeutralButton(getString(StringResources.cancel), null);

        Dialog dialog = builder.create();
        final Window window = dialog.getWindow();
        // Keeps the soft keyboard hidden when the dialog opens, even though the dialog holds text
        // fields.
        window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // An outside touch closes this dialog, and since edits apply only on OK, they are
        // discarded.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

}
