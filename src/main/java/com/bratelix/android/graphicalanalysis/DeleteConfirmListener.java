/*
 * Runs the deletion once the user confirms in DeleteExperimentsDialog, handing the flags for the
 * checked grid positions to the host activity.
 */
package com.bratelix.android.graphicalanalysis;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The BUTTON_POSITIVE listener for the DeleteExperimentsDialog
 *
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
  final DeleteExperimentsDialog fragment;
  final boolean[] checkedItems;

  DeleteConfirmListener(DeleteExperimentsDialog fragment, boolean[] checkedItems) {
      this.fragment = fragment;
      this.checkedItems = checkedItems;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Activity activity = fragment.getActivity();
    // If the host activity is of another type, nothing is deleted and the click just closes the
    // dialog.
    if (activity instanceof ExperimentBaseActivity) {
      ((ExperimentBaseActivity) activity).deleteExperiments(checkedItems);
    }
  }
}
