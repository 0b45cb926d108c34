/*
 * Requests the soft keyboard for the rename field whenever it gains focus; losing focus has no
 * effect.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

class RenameFocusListener implements View.OnFocusChangeListener {
  final RenameExperimentDialog fragment;

  RenameFocusListener(RenameExperimentDialog fragment) {
      this.fragment = fragment;
  }

  @Override
  public void onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      InputMethodManager im = (InputMethodManager) fragment.getActivity().getSystemService(
          Context.INPUT_METHOD_SERVICE);
      // The fragment must be attached, because getActivity supplies the input method service.
      im.showSoftInput(fragment.nameEditText, InputMethodManager.SHOW_IMPLICIT);
    }
  }
}
