/*
 * On long click, commits any pending cell edit, selects the controller's current edit cell in the
 * table and switches the activity into edit mode; returning true consumes the event.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class TableViewLongClickListener implements View.OnLongClickListener {
    final GraphTableController owner;
    final TableView view;

    TableViewLongClickListener(GraphTableController owner, TableView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public boolean onLongClick(View v) {
        owner.commitCellEdit(true);
        view.selectCell(owner.editRow, owner.editColumn);
        owner.activity.startEditMode();
        return true;
    }
}
