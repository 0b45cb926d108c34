/*
 * Fit curve for the base-10 log equation: evaluation passes x and the first two fitted
 * coefficients to the shared CurveFit evaluator.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class Base10LogCurve extends GraphFitCurve {
    public Base10LogCurve(Context context) {
        super(context, EquationType.BASE_10_LOG);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.base10LogEval(x, coefficients[0], coefficients[1]);
    }
}
