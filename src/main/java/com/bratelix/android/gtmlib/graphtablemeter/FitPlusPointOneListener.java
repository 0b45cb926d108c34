/*
 * Steps the CurveFitDialog fit parameter up by 0.1 when its button is clicked.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class FitPlusPointOneListener implements View.OnClickListener {
  final CurveFitDialog fragment;
  FitPlusPointOneListener(CurveFitDialog fragment) {
    this.fragment = fragment;
  }
  @Override
  public void onClick(View view) {
    fragment.addToParameter(0.1);
  }
}
