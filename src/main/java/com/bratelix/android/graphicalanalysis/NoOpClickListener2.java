/*
 * Click listener whose onClick has an empty body, so any view given it takes taps and does
 * nothing.
 */
package com.bratelix.android.graphicalanalysis;

import android.view.View;

class NoOpClickListener2 implements View.OnClickListener {
  final GwSourceSelectorActivity activity;

  NoOpClickListener2(GwSourceSelectorActivity activity) {
      this.activity = activity;
  }

  @Override
  public void onClick(View v) {
  }
}
