/*
 * Tracks which cell of the keep dialog has focus and styles that cell. Every focus change records
 * its column as the dialog's static current column, and focusNextCell uses that column to find the
 * next cell. Gaining focus selects all text and draws the highlighted border; losing it restores
 * the normal border and drops the selection.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;

import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;

class CellFocusListener implements View.OnFocusChangeListener {
    final KeepValueDialog owner;
    final DataColumn2 cell;
    final SmartEditText editText;
    final GtmBaseActivity activity;

    CellFocusListener(final KeepValueDialog keepValueDialog, final DataColumn2 column, final SmartEditText smartEditText, final GtmBaseActivity gtmA) {
        owner = keepValueDialog;
        cell = column;
        editText = smartEditText;
        activity = gtmA;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // This runs when focus is lost as well as when it is gained.
        KeepValueDialog.currentColumn = cell;
        if (hasFocus) {
            ViewGroup parent = (ViewGroup) v.getParent().getParent();
            parent.indexOfChild(v); // the index is not used
            editText.selectAll();
            editText.setBackground(owner.getResources().getDrawable(GtmDrawables.table_keep_cell_border));

        } else {
            editText.setBackground(activity.getResources().getDrawable(GtmDrawables.table_manual_cell_border));
            Selection.removeSelection(editText.getEditableText());

        }
    }
}
