/*
 * Fit curve for EquationType.POWER, evaluated from the first two coefficients through
 * curveFit.powerEval.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class PowerFit extends GraphFitCurve {
    public PowerFit(Context context) {
        super(context, EquationType.POWER);
    }

    @Override
    protected double evaluate(Double x) { return curveFit.powerEval(x, coefficients[0], coefficients[1]); }

}
