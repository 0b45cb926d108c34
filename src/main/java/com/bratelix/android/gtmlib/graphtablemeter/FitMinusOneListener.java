/*
 * Steps the CurveFitDialog fit parameter down by 1.0 when its button is clicked.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class FitMinusOneListener implements View.OnClickListener {
  final CurveFitDialog fragment;
  FitMinusOneListener(CurveFitDialog fragment) {
    this.fragment = fragment;
  }
  @Override
  public void onClick(View view) {
    fragment.addToParameter(-1.0);
  }
}
