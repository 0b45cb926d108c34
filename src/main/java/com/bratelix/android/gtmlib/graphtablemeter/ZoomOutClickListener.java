/*
 * Steps the curve-fit dialog's parameter down by 0.1 on each click, through addToParameter.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ZoomOutClickListener implements View.OnClickListener {

    final CurveFitDialog owner;

    ZoomOutClickListener(CurveFitDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.addToParameter(-0.1);
    }

}
