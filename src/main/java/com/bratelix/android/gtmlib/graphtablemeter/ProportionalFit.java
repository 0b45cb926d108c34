/*
 * Fit curve for EquationType.PROPORTIONAL, evaluated from the single first coefficient through
 * curveFit.proportionalEval.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class ProportionalFit extends GraphFitCurve {
    public ProportionalFit(Context context) {
        super(context, EquationType.PROPORTIONAL);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.proportionalEval(x, coefficients[0]);
    }

}
