/*
 * Steps the CurveFitDialog fit parameter up by 1.0 when its button is clicked.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class FitPlusOneListener implements View.OnClickListener {
  final CurveFitDialog fragment;
  FitPlusOneListener(CurveFitDialog fragment) {
    this.fragment = fragment;
  }
  @Override
  public void onClick(View view) {
    fragment.addToParameter(1.0);
  }
}
