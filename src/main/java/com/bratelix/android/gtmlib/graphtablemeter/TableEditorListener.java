/*
 * Handles a keyboard action from the table cell editor. Every action commits the current edit
 * first, then only IME_ACTION_NEXT moves the selection to the cell after the edited one and
 * consumes the event.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * For when the user finishes an edit.
 */
class TableEditorListener implements TextView.OnEditorActionListener {
    final GraphTableController controller;
    final TableView tableView;

    TableEditorListener(GraphTableController parent, TableView table) {
        controller = parent;
        tableView = table;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean rv = false;
        controller.commitCellEdit(false);
        // Other actions return false, which leaves them to TextView's default handling.
        if(EditorInfo.IME_ACTION_NEXT == actionId) {
            tableView.selectNextCell(controller.editColumn, controller.editRow);
            rv = true;
        }
        return rv;
    }
}
