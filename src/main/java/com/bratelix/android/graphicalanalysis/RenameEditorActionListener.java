/*
 * Treats the keyboard's Done action in the rename field as confirmation and calls
 * renameExperiment; any other action returns false and is left to the default handling.
 */
package com.bratelix.android.graphicalanalysis;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class RenameEditorActionListener implements TextView.OnEditorActionListener {
  final RenameExperimentDialog fragment;

  RenameEditorActionListener(RenameExperimentDialog fragment) {
      this.fragment = fragment;
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    boolean handled = false;
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      fragment.renameExperiment();
      handled = true;
    }
    return handled;
  }
}
