/*
 * Contextual action bar for the experiment grid. onCreateActionMode inflates the menu and shows
 * rename only for a single selection. onActionItemClicked opens the delete or rename dialog from
 * the grid's checked positions. onDestroyActionMode clears the activity's actionMode field and its
 * selection, which re-enables the create-new tile in ExperimentGridAdapter.
 */
package com.bratelix.android.graphicalanalysis;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Our implementation of {@link ActionMode.Callback}.
 *
 */
class ExperimentActionModeCallback implements ActionMode.Callback {
  final ExperimentBaseActivity activity;

  ExperimentActionModeCallback(ExperimentBaseActivity activity) {
      this.activity = activity;
  }

  @Override
  public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
    boolean result = false;
    int id = menuItem.getItemId();
    // Delete always ends the action mode and reports the click as handled, but the dialog only
    // appears when at least one position is checked.
    if (id == R.id.menu_delete) {
      SparseBooleanArray checkedItems = activity.experimentGrid.getCheckedItemPositions();
      int size = activity.adapter.getCount();

      // find out if anything is checked
      for (int i = 0; i < size; i++) {
        if (checkedItems.get(i)) {
          result = true;
          break;
        }
      }
      if (result) {
        // show different message based on how many selected
        DeleteExperimentsDialog f = DeleteExperimentsDialog.newInstance(
            checkedItems, size);
        activity.showDialog(f);
      }
      // Finishing leads to onDestroyActionMode, which clears the selection, but the delete dialog
      // already holds its own copy of the flags.
      actionMode.finish();
      result = true;
    } else if (id == R.id.menu_rename) {
      SparseBooleanArray checkedItems = activity.experimentGrid.getCheckedItemPositions();
      int size = activity.adapter.getCount();
      // Rename needs exactly one checked item; the loop takes the first checked position, and the
      // action mode is finished before the dialog opens.
      if (activity.experimentGrid.getCheckedItemCount() == 1) {
        Integer intCheckedItem = 0;
        for (int i = 0; i < size; i++) {
          if (checkedItems.get(i)) {
            intCheckedItem = i;
            break;
          }
        }
        result = true;
        actionMode.finish();
        RenameExperimentDialog f = RenameExperimentDialog.newInstance(
            (ExperimentFile) activity.experiments.get(intCheckedItem));
        activity.showDialog(f);
      } else {
        result = true;
        actionMode.finish();
      }
    }
    return result;
  }

  @Override
  public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
    int count = activity.experimentGrid.getCheckedItemCount();
    MenuInflater inflater = actionMode.getMenuInflater();
    inflater.inflate(R.menu.manage_experiments, menu);
    // Visibility is decided only here, because onPrepareActionMode returns false and never
    // refreshes the menu.
    if (count != 1) {
      MenuItem item = menu.findItem(R.id.menu_rename);
      item.setVisible(false);
    } else {
      MenuItem item = menu.findItem(R.id.menu_rename);
      item.setVisible(true);
    }
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode actionMode) {
    activity.actionMode = null;
    activity.clearSelection();
  }

  @Override
  public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
    return false;
  }
}
