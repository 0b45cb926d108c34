/*
 * Fit curve for EquationType.INVERSE, evaluated from the single first coefficient through
 * curveFit.inverseEval.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class InverseFit extends GraphFitCurve {
    public InverseFit(Context context) {
        super(context, EquationType.INVERSE);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.inverseEval(x, coefficients[0]);
    }

}
