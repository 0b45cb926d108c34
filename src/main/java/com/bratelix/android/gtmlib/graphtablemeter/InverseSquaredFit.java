/*
 * Fit curve for EquationType.INVERSE_SQUARED, evaluated from the single first coefficient through
 * curveFit.inverseSquaredEval.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class InverseSquaredFit extends GraphFitCurve {
    public InverseSquaredFit(Context context) {
        super(context, EquationType.INVERSE_SQUARED);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.inverseSquaredEval(x, coefficients[0]);
    }

}
