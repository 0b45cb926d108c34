/*
 * Fit curve for the Gaussian equation: evaluation passes x and four fitted coefficients through
 * the shared CurveFit instance.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class GaussianCurve extends GraphFitCurve {
    public GaussianCurve(Context context) {
        super(context, EquationType.GAUSSIAN);
    }
    @Override
    protected double evaluate(Double x) {
        return curveFit.gaussianEval(x, coefficients[0], coefficients[1], coefficients[2], coefficients[3]);
    }
}
