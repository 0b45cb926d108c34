/*
 * Once the rename dialog is on screen, this focuses the name field, selects all its text so typing
 * replaces the old name, and asks for the soft keyboard.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

class RenameDialogShowListener implements DialogInterface.OnShowListener {
  final RenameExperimentDialog fragment;

  RenameDialogShowListener(RenameExperimentDialog fragment) {
      this.fragment = fragment;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    fragment.nameEditText.requestFocus();
    fragment.nameEditText.selectAll();
    InputMethodManager im = (InputMethodManager) fragment.getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    // SHOW_IMPLICIT marks the request as implicit, so the system may decline to show the keyboard.
    im.showSoftInput(fragment.nameEditText, InputMethodManager.SHOW_IMPLICIT);
  }
}
