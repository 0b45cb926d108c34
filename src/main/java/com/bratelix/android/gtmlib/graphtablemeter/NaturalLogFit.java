/*
 * Fit curve for EquationType.NATURAL_LOG, evaluated from the first two coefficients through
 * curveFit.naturalLogEval.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class NaturalLogFit extends GraphFitCurve {
    public NaturalLogFit(Context context) {
        super(context, EquationType.NATURAL_LOG);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.naturalLogEval(x, coefficients[0], coefficients[1]);
    }

}
