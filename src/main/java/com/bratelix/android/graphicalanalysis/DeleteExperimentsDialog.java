/*
 * Confirmation dialog for deleting experiments. newInstance turns the grid's checked positions
 * into a boolean array kept in the fragment arguments. onCreateDialog counts the checked entries
 * for a plural message and wires the OK button to DeleteConfirmListener.
 */
package com.bratelix.android.graphicalanalysis;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.bratelix.android.gtmlib.graphtablemeter.GtmDialogFragment;

/**
 * This is the dialog fragment that asks the user to confirm he actually wants to delete.
 *
 */
public class DeleteExperimentsDialog extends GtmDialogFragment {
  public static DeleteExperimentsDialog newInstance(SparseBooleanArray checkedItems, int size) {
    DeleteExperimentsDialog f = new DeleteExperimentsDialog();

    // Supply the checked states as an argument.
    boolean isChecked[] = new boolean[size];
    // Positions 0 to size-1 are copied, and a position absent from the SparseBooleanArray reads as
    // false, so the array is dense and lines up index by index with the grid.
    for (int i = 0; i < size; i++) {
      isChecked[i] = checkedItems.get(i);
    }

    Bundle args = new Bundle();
    args.putBooleanArray("checkedItems", isChecked);
    f.setArguments(args);
    return f;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    boolean[] checkedItems = getArguments().getBooleanArray("checkedItems");
    int checked = 0;
    // For example, flags true, false, true give checked 2, which picks the plural form and fills
    // in the count.
    for (int n = 0; n < checkedItems.length; n++) {
      if (checkedItems[n]) {
        checked++;
      }
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(getResources().getQuantityString(
        R.plurals.delete_experiments, checked, checked));
    builder.setPositiveButton(getString(R.string.ok), new DeleteConfirmListener(this, checkedItems));
    builder.setNegativeButton(getString(R.string.cancel), null);
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }
}
