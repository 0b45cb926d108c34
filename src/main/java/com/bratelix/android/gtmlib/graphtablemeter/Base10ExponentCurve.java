/*
 * Fit curve for the base-10 exponent equation: evaluation passes x and the first two fitted
 * coefficients to the shared CurveFit evaluator.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class Base10ExponentCurve extends GraphFitCurve {

    public Base10ExponentCurve(Context context) {
        super(context, EquationType.BASE_10_EXPONENT);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.base10ExponentEval(x, coefficients[0], coefficients[1]);
    }

}
