/*
 * Shows one table row in a dialog. The user can type values into the manual and event-source
 * columns of a data set, and the other columns are shown read-only. onCreateDialog builds the
 * header row from the data set's column ids and calls buildTable. buildTable first writes any
 * pending cells through saveValues, then creates or reuses the cell views for the current row.
 * Cells are tracked in cellViews and the focused column in a static field. Next walks the manual
 * cells through focusNextCell; at the last one it either opens a new row or saves and closes.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.DimenResources;
import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.ProbeMode;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Allows the user to view, change or add a numerical value to a data row.
 */
public class KeepValueDialog extends GtmDialogFragment {

    /**
     * Bundle keys for the row index and for the unique id of the column that should get focus
     * first.
     */
    private static String ARG_ROW_NUMBER = "arg_keep_row_number";
    private static String ARG_FOCUS_COLUMN = "arg_keep_col_2_focus";
    /**
     * Each onCreateDialog replaces it with a newly inflated layout that buildTable then fills.
     */
    private ViewGroup dialogView = null;
    LayoutInflater inflater;
    /**
     * Maps each column's unique id to its cell view in the row being edited, in column order.
     * buildTable fills it, focusNextCell looks cells up in it, and saveValues reads it and then
     * always clears it. KeepCancelListener clears it so that edits are dropped.
     */
    Map cellViews = new LinkedHashMap();
    /**
     * Column ids of the data set in table order. Both the header row and buildTable walk this
     * list, so child z+1 of the value row belongs to the same column as header child z+1.
     */
    List<String> columnNames = null;
    DataSet dataSet = null;
    /**
     * Shown row number. It starts as the argument plus one and is incremented at the end of every
     * buildTable, so while a row is open, the data row being edited is rowNumber minus two.
     */
    private Integer rowNumber = null;
    /**
     * Filled in onCreateDialog, only while collecting, with the live value of each column that has
     * a full label.
     */
    LinkedHashMap<DataColumn2, Double> liveValues = new LinkedHashMap<>();
    /**
     * Static, so it is shared by every instance. buildTable and CellFocusListener set it, and
     * focusNextCell reads its position.
     */
    static DataColumn2 currentColumn;

    /**
     * Row index and focus column travel in the fragment arguments, so they survive the fragment
     * being recreated.
     */
    public static KeepValueDialog newInstance(String focusCol, int rowNumber) {
        KeepValueDialog f = new KeepValueDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ROW_NUMBER, rowNumber);
        args.putString(ARG_FOCUS_COLUMN, focusCol);
        f.setArguments(args);

        return f;
    }

    /**
     * focuses on the next manual cell to the right; at the last cell it starts a new row when not collecting,
     * otherwise saves and closes the dialog
     */
    final void focusNextCell(EditText tv) {
        // Picks the first manual column, in columnNames order, whose position is greater than the
        // current one. Example: with columns at positions 0 (manual), 1 (sensor) and 2 (manual)
        // and focus on 0, the column at 2 is chosen and the read-only one is skipped.
        int currentPosition = currentColumn.getPosition();
        String nextCellId = null;
        for (String columnId : columnNames){
            DataColumn2 c = DataWorld.getColumn(columnId);
            if (c.getPosition() > currentPosition && c.isManual()) {
                nextCellId = c.getUniqueId();
                break;
            }
        }
        if (nextCellId != null) {
            // buildTable registers every manual column under its unique id, so a manual column
            // found here has an edit cell in the map.
            EditText et = (EditText) cellViews.get(nextCellId);
            et.requestFocus();
        } else { //we are currently on the last cell
            // buildTable writes the current row through saveValues before it refills the cells, so
            // the move to a new row keeps what was typed.
            if (!((GtmBaseActivity) getActivity()).isCollecting()) {
                //when not collecting, hitting enter in the last column means the user wants to add a new row
                buildTable();
            } else {
                saveAndClose(null);
            }
        }
    }


    /**
     * Manual and event-source columns get their own editor setup from the column. Every other cell
     * is made non-focusable, non-clickable and non-selectable, so it only displays.
     */
    private void configureCell(EditText cell, DataColumn2 column) {
        if (column.isManual() || column.isEventSource()) {
            column.setupEditor(getActivity(), cell, true);
        } else {
            cell.setFocusable(false);
            cell.setClickable(false);
            cell.setTextIsSelectable(false);
        }
    }

    /**
     * Example: rowNumber 5 gives 6; buildTable subtracts two from this to find the data row to
     * prefill.
     */
    private int nextRow() {
        return rowNumber + 1;
    }

    /**
     * save everything and close the dialog
     */
    final void saveAndClose(EditText tv) {
        // Values are written before the dismiss. After the layout refresh, each column's executive
        // value is reset to 0.
        saveValues();
        dismiss();
        ((GtmBaseActivity) getActivity()).updateViewLayout();
        //clear out excecutive values
        for (String colId : columnNames) {
            ((GtmBaseActivity) getActivity()).setExecutiveValue(colId, 0);
        }

    }

    /**
     * Saves edited values and fills the row of value cells for the current row number.
     */
    private void buildTable() {
        float fontSize = getFontSize();
        GtmBaseActivity a = (GtmBaseActivity) this.getActivity();
        DataColumn2 focusColumn = DataWorld.getColumn(this.getArguments().getString(ARG_FOCUS_COLUMN));
        // Stops without touching the row when the focus column is neither manual nor an event
        // source, unless data is being collected from a source that is not manual.
        if (!focusColumn.isManual() && !focusColumn.isEventSource() && !(a.isCollecting() && !a.getDataSource().isManual())) {
            return;
        }

        LinearLayout row = (LinearLayout) dialogView.findViewById(ViewIds.keep_value_cells);
        boolean initializing = false;
        // Writes the row shown before and clears cellViews before the cells are reused; on the
        // first build the map is empty, so nothing is written.
        saveValues();
        // Value cells get weight 1 through columnCellLayout, against a weight sum equal to the
        // column count.
        row.setWeightSum(dataSet.getColumnCount());
        View view2Focus = null;
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        row.setDividerDrawable(a.getResources().getDrawable(GtmDrawables.black_bar));

        LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams columnCellLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        cellLayout.setMargins(0, 0, 1, 0);
        columnCellLayout.setMargins(0, 0, 1, 1);

        // An empty row means this is the first build, so views are created and added. Later builds
        // reuse the existing children and only restyle and refill them.
        TextView rowNumberHeader = (TextView) row.getChildAt(0);
        View tableCell;
        if (rowNumberHeader == null) {
            rowNumberHeader = new TextView(getActivity());
            initializing = true;
        }
        // Shows rowNumber as it is before the increment at the end of this method.
        rowNumberHeader.setText(String.valueOf(rowNumber));
        rowNumberHeader.setBackgroundColor(getResources().getColor(ColorResources.table_header_bk));
        rowNumberHeader.setGravity(Gravity.CENTER);
        rowNumberHeader.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        rowNumberHeader.setTextColor(getResources().getColor(ColorResources.black));
        rowNumberHeader.setTextSize(getFontSize());
        rowNumberHeader.setEms(2);
        rowNumberHeader.setPadding(8, 8, 8, 8);
        if (initializing) {
            row.addView(rowNumberHeader);
        }
        // x and z both count columns from 0. Child z+1 is the cell for column z because child 0 is
        // the row header, and x == 0 marks the first column.
        int x = 0;
        int z = 0;
        for (String colId : columnNames) {
            final DataColumn2 column = DataWorld.getColumn(colId);
            if (column.isEventSource() || column.isManual()) {
                if (!initializing){
                    tableCell = (SmartEditText) row.getChildAt(z + 1);
                } else {
                    tableCell = new SmartEditText(getActivity(), null);
                }
                ((SmartEditText) tableCell).setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                ((SmartEditText) tableCell).setOnFocusChangeListener(new CellFocusListener(this, column, (SmartEditText) tableCell, a));
                // Chooses the highlighted cell. On a reused row it is the first column if that
                // column is manual; on the first build it is the manual or event-source column
                // named by the focus argument. That cell becomes currentColumn and receives focus
                // after the loop.
                if (!initializing && column.isManual() && x == 0) {
                    tableCell.setBackground(getResources().getDrawable(GtmDrawables.table_keep_cell_border));
                    ((SmartEditText) tableCell).setTextColor(getResources().getColor(ColorResources.black));
                    ((SmartEditText) tableCell).setSelectAllOnFocus(true);
                    tableCell.setFocusableInTouchMode(true);
                    currentColumn = column;
                    view2Focus = tableCell;
                } else if (initializing && column.isManual() && TextUtils.equals(column.getUniqueId(), this.getArguments().getString(ARG_FOCUS_COLUMN))) {
                    tableCell.setBackground(getResources().getDrawable(GtmDrawables.table_keep_cell_border));
                    ((SmartEditText) tableCell).setTextColor(getResources().getColor(ColorResources.black));
                    ((SmartEditText) tableCell).setSelectAllOnFocus(true);
                    tableCell.setFocusableInTouchMode(true);
                    currentColumn = column;
                    view2Focus = tableCell;
                } else if (column.isEventSource() && TextUtils.equals(column.getUniqueId(), this.getArguments().getString(ARG_FOCUS_COLUMN))) {
                    tableCell.setBackground(getResources().getDrawable(GtmDrawables.table_keep_cell_border));
                    ((SmartEditText) tableCell).setTextColor(getResources().getColor(ColorResources.black));
                    ((SmartEditText) tableCell).setSelectAllOnFocus(true);
                    tableCell.setFocusableInTouchMode(true);
                    currentColumn = column;
                    view2Focus = tableCell;
                } else {
                    // The remaining editable cells get the plain border and are not focused.
                    tableCell.setBackground(getResources().getDrawable(GtmDrawables.table_manual_cell_border));
                    ((SmartEditText) tableCell).setTextColor(getResources().getColor(ColorResources.black));
                }
                // Registering the cell makes it visible to focusNextCell and to the next
                // saveValues. The filters drop reserved characters and cap input at 26 characters.
                cellViews.put(column.getUniqueId(), tableCell);
                ((SmartEditText) tableCell).setOnEditorActionListener(new CellEditorActionListener(this, (SmartEditText) tableCell));
                ((SmartEditText) tableCell).setFilters(new InputFilter[]{new CellInputFilter(this), new InputFilter.LengthFilter(26)});
                // Example: argument row 4 gives rowNumber 5 on the first build and nextRow 6. The
                // cell is prefilled from data row 4, or, if that is empty while collecting, from
                // row 3. Both indexes are clamped at 0.
                int iniatlizationRow = Math.max(0, nextRow() - 2);
                int lastRowIndex = Math.max(0, iniatlizationRow - 1);
                if (column.getValueAt(iniatlizationRow) != null) {
                    ((SmartEditText) tableCell).append(column.getTextWithUnits(this.getActivity(), iniatlizationRow, column.getNumericValueAt(iniatlizationRow)));

                } else if (column.getValueAt(lastRowIndex) != null && a.isCollecting()) {
                    //not already taken care of above, so when collecting you don't see it double
                    ((SmartEditText) tableCell).append(column.getTextWithUnits(this.getActivity(), lastRowIndex, column.getNumericValueAt(lastRowIndex)));
                } else if (column.getValueAt(iniatlizationRow) != null) {
                    ((SmartEditText) tableCell).append(String.valueOf(column.getNumericValueAt(iniatlizationRow + 1)));
                } else {
                    ((SmartEditText) tableCell).append("");
                }
                // Applied after the text is filled, giving the cell the column's editor setup.
                configureCell((EditText) tableCell, column);
                LogSettings.log(LogCategory.BleedingEdge, null, "XX finished adding val for manual row " + column.getDisplayName() + " " + rowNumber + " - 1");
            } else {
                // While collecting, a read-only column shows its current live value in a
                // header-coloured cell that cannot take focus.
                if (a.isCollecting()) {
                    if (initializing) {
                        tableCell = new SmartEditText(a);
                    } else {
                        tableCell = row.getChildAt(z + 1);
                    }
                    ((SmartEditText) tableCell).setText("");
                    LogSettings.log(LogCategory.BleedingEdge, null, "adding live val ");
                    tableCell.setBackgroundColor(getResources().getColor(ColorResources.table_header_bk));
                    ((SmartEditText) tableCell).setTextColor(getResources().getColor(ColorResources.black));

                    ((SmartEditText) tableCell).setText(column.formatValue(getActivity(), column.getLiveValue()));
                    ((SmartEditText) tableCell).setTextIsSelectable(false);
                    ((SmartEditText) tableCell).setFocusable(false);
                    ((SmartEditText) tableCell).setClickable(false);
                    ((SmartEditText) tableCell).setMaxLines(1);
                    cellViews.put(column.getUniqueId(), tableCell);
                } else {
                    //must always create a value for the last row we will overwrite when nothing changes.
                    int lastRow = Math.max(0, rowNumber - 1);
                    // When not collecting, a read-only column shows its stored value for data row
                    // rowNumber minus 1, which is the argument row on the first build. With no
                    // stored value, the cell stays blank.
                    if (column.getValueAt(lastRow) != null) {
                        if (initializing) {
                            tableCell = new SmartEditText(a);
                        } else {
                            tableCell = row.getChildAt(z + 1);
                        }
                        ((SmartEditText) tableCell).setText("");
                        ((SmartEditText) tableCell).setGravity(Gravity.CENTER);
                        ((SmartEditText) tableCell).setText(column.formatValue(this.getActivity(), (Double) column.getValueAt(lastRow)));
                        tableCell.setBackgroundColor(getResources().getColor(ColorResources.table_header_bk));
                        ((SmartEditText) tableCell).setTextColor(getResources().getColor(ColorResources.black));
                        ((SmartEditText) tableCell).setTextIsSelectable(false);
                        ((SmartEditText) tableCell).setFocusable(false);
                        ((SmartEditText) tableCell).setClickable(false);
                    } else {
                        LogSettings.log(LogCategory.BleedingEdge, null, "not adding live val ");
                        if (initializing) {
                            tableCell = new SmartEditText(a);
                        } else {
                            tableCell = row.getChildAt(z + 1);
                        }
                        ((SmartEditText) tableCell).setText("");
                        tableCell.setBackgroundColor(getResources().getColor(ColorResources.table_header_bk));
                        ((SmartEditText) tableCell).setTextIsSelectable(false);
                    }
                }
            }

            // Every cell, new or reused, gets the same zero-width, weight-1 layout as the header
            // cells, so the value cells line up under their headers.
            tableCell.setLayoutParams(columnCellLayout);
            ((SmartEditText) tableCell).setGravity(Gravity.CENTER);
            ((SmartEditText) tableCell).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            ((SmartEditText) tableCell).setTextSize(getFontSize());
            // Reused cells are already children of the row, so only new ones are added.
            if (initializing) {
                row.addView(tableCell);
            }
            z++;
            x++;
        }
        // When focus is granted, CellFocusListener selects the cell's text and draws its
        // highlighted border.
        if (view2Focus != null) {
            view2Focus.requestFocus();
        }
        // The increment makes the next buildTable show the following row. It also points
        // saveValues at this row's data index: showing row 5 leaves rowNumber 6, and 6 minus 2
        // gives data row 4.
        rowNumber++;
    }

    /**
     * Reads the keep-dialog font dimension from resources on each call, with a separate dimension
     * for one device model.
     */
    private float getFontSize() {
        float fontSize;
        // this device model gets its own font size
        if (Build.MODEL.equals("SM-T530NN")) {
            fontSize = getActivity().getResources().getDimension(DimenResources.samsung_edu_keep_font_size);
        } else {
            fontSize = getActivity().getResources().getDimension(DimenResources.keep_dialog_font_size);
        }
        return fontSize;
    }


    private void saveValues() {

        // Whole seconds since the epoch, stamped on hardware-backed columns when their values are
        // written.
        long time = System.currentTimeMillis() / 1000;
        GtmBaseActivity a = (GtmBaseActivity) getActivity();
        // Nothing is written when no cells are registered, but the map is still cleared at the
        // end.
        if (!cellViews.isEmpty()) {
            // Example: rowNumber 6, after a build that showed row 5, gives data row 4, the row the
            // cells were prefilled from; the index is clamped at 0.
            int rowNumber = Math.max(0, this.rowNumber - 2);
            GtmBaseActivity gtmA = (GtmBaseActivity) this.getActivity();
            // One NamedValue is reused for every cell; setValues overwrites it before each parse.
            NamedValue nv = new NamedValue(null, null);
            Set set = cellViews.entrySet();
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                DataColumn2 x = DataWorld.getColumn((String) entry.getKey());
                // Columns whose id no longer resolves are skipped.
                if (x == null) {
                    continue;
                }
                // Locks the column, so these writes do not interleave with other code that
                // synchronizes on the same column.
                synchronized (x) {

                    nv.setValues(((EditText) entry.getValue()).getText().toString(), null);
                    // The branches below test nv.value and nv.name as parseValue leaves them.
                    GraphUtils.parseValue(nv);
                    // While collecting, a hardware-backed column with a parsed value is written as
                    // a value and stamped with the time. Its executive value gets the valid size
                    // read before the write.
                    if (a.isCollecting() && x.isHardwareBacked() && nv.value != null) {
                        ((GtmBaseActivity) getActivity()).setOptionsMenuDirty(true);
                        int size = x.getValidSize();
                        LogSettings.log(LogCategory.Regression, null, "appending live val for " + x.getDisplayName());
                        x.setValue(a, rowNumber, nv.value, true);
                        x.setValuesTimestamp(time);
                        gtmA.setExecutiveValue((String) entry.getKey(), size);
                    } else if (!(nv.value == null && nv.name == null)) {
                        // Otherwise, any cell with a parsed value or name is written as text, and
                        // the size is again taken before the write.
                        int size = x.getValidSize();
                        LogSettings.log(LogCategory.Regression, null, "saveing val for " + x.getDisplayName());
                        if (nv.value != null) {
                            ((GtmBaseActivity) getActivity()).setOptionsMenuDirty(true);
                            x.setText(getActivity(), rowNumber, nv.name, false);
                            ((GtmBaseActivity) getActivity()).setExecutiveValue(x.getUniqueId(), size);

                        } else if (TextUtils.isEmpty(nv.name) || x.getValueAt(rowNumber) == null) {
                            // A cell whose parse gave an empty name, or whose row has no value
                            // yet, is written as empty text.
                            x.setText(getActivity(), rowNumber, "", false);
                            ((GtmBaseActivity) getActivity()).setExecutiveValue(x.getUniqueId(), size);
                        }
                    }
                }
            }
            // In EWE unit mode while collecting, the table executive is asked to show the row two
            // past the edited one; otherwise it is asked to show the edited row itself.
            if (DataWorld.getUnitMode().equals(ProbeMode.MODE_EWE) && a.isCollecting()) {
                a.getTableExecutive().ensureLatestVisible(rowNumber + 2);
            } else {
                a.getTableExecutive().ensureLatestVisible(rowNumber);
            }
            gtmA.updateViewLayout();
        }
        // Clearing the map every time means a second call writes nothing until buildTable
        // registers cells again.
        cellViews.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // show the keyboard when the dialog opens
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each call inflates a fresh layout, and buildTable later looks up the value row inside
        // this view.
        inflater = getActivity().getLayoutInflater();
        dialogView = (ViewGroup) inflater.inflate(LayoutResources.keep_dialog,
                null);

        GtmBaseActivity a = (GtmBaseActivity) getActivity();
        // The focus column decides which data set the dialog shows.
        DataColumn2 fc = DataWorld.getColumn(this.getArguments().getString(ARG_FOCUS_COLUMN));
        dataSet = DataWorld.findDataSet(fc.getDataSetId());
        if (a.isCollecting()) {
            for (String id : dataSet.copyColumnIds()) {
                DataColumn2 col = DataWorld.getColumn(id);
                if (col.getFullLabel() != null) {
                    liveValues.put(col, col.getLiveValue());
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        // The title wording depends on whether data collection is running.
        if (a.isCollecting()) {
            builder.setTitle(getString(StringResources.keep_dialog_title));
        } else {
            builder.setTitle(getString(StringResources.keep_dialog_title_not_collecting));
        }
        builder.setView(dialogView);

        // Example: argument 4 gives rowNumber 5, the number shown in the row header.
        rowNumber = this.getArguments().getInt(ARG_ROW_NUMBER) + 1;
        LinearLayout row = (LinearLayout) dialogView
                .findViewById(ViewIds.keep_value_cells);
        LinearLayout columnHeaders = (LinearLayout) dialogView
                .findViewById(ViewIds.keep_column_headers);
        // Both rows use the column count as their weight sum, so header cells and value cells line
        // up.
        int numColumns = dataSet.getColumnCount();
        row.setWeightSum(numColumns);
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        TextView columnSpanningView = (TextView) dialogView.findViewById(ViewIds.keep_data_set_header);
        columnSpanningView.setText(dataSet.getDisplayName());
        columnSpanningView.setGravity(Gravity.CENTER);
        columnHeaders.setWeightSum(numColumns);
        columnHeaders.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);

        // The first cell of the header row wraps its content with weight 0 instead of sharing the
        // column width.
        LinearLayout.LayoutParams cellLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        cellLayout.setMargins(1, 0, 1, 1);
        LinearLayout.LayoutParams columnCellLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        columnCellLayout.setMargins(0, 0, 1, 1);

        TextView rowNumberHeader = new TextView(getActivity());
        rowNumberHeader.setText(String.valueOf(rowNumber));
        rowNumberHeader.setEms(2);
        rowNumberHeader.setBackgroundColor(getResources().getColor(ColorResources.table_header_bk));
        rowNumberHeader.setGravity(Gravity.CENTER);
        // The text colour equals the background, so the number cannot be seen. The cell only
        // reserves width above the row-number cell, and both are 2 ems wide.
        rowNumberHeader.setTextColor(getResources().getColor(ColorResources.table_header_bk));
        rowNumberHeader.setTextSize(getFontSize());
        rowNumberHeader.setLayoutParams(cellLayout);
        rowNumberHeader.setPadding(8, 0, 8, 0);
        columnHeaders.addView(rowNumberHeader);

        // This must be set before buildTable, which iterates over it.
        columnNames = dataSet.copyColumnIds();
        for (String colId : columnNames) {
            final DataColumn2 column = DataWorld.getColumn(colId);
            TextView columnHeader = new TextView(getActivity());
            // Columns without units show their display name; the others show their short label.
            if (TextUtils.isEmpty(column.getUnits())) {
                columnHeader.setText(column.getDisplayName());
            } else {
                columnHeader.setText(column.getShortLabel());
            }
            columnHeader.setBackgroundColor(getResources().getColor(ColorResources.table_header_bk));
            columnHeader.setGravity(Gravity.CENTER);
            columnHeader.setTextColor(getResources().getColor(ColorResources.black));
            columnHeader.setTextSize(getFontSize());
            columnHeader.setLayoutParams(columnCellLayout);
            columnHeaders.addView(columnHeader);
        }
        // Called once the headers and columnNames exist. The value row is still empty on this
        // first call, so its cells are created.
        buildTable();

        // OK saves through KeepOkListener; cancel drops the pending cells through
        // KeepCancelListener without saving.
        builder.setPositiveButton(StringResources.ok,
                new KeepOkListener(this));
        builder.setNegativeButton(StringResources.cancel,
                new KeepCancelListener(this));
        Dialog dialog = builder.create();
        // A touch outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        final GtmBaseActivity a = (GtmBaseActivity) getActivity();
        // Every dismiss starts a RepeatingTimer whose KeepDismissCallback hides the soft keyboard
        // and restores resize mode on the activity window.
        RepeatingTimer rt = new RepeatingTimer(500L, true);
        rt.setListener(new KeepDismissCallback(this, a));
        rt.start();
        super.onDismiss(dialog);
    }


}
