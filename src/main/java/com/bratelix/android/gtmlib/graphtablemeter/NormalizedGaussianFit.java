/*
 * Fit curve for EquationType.NORMALIZED_GAUSSIAN. It names its first two coefficients from string
 * resources and evaluates them through curveFit.normalizedGaussianEval.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.StringResources;

public class NormalizedGaussianFit extends GraphFitCurve  {

    public NormalizedGaussianFit(Context context) {
        super(context, EquationType.NORMALIZED_GAUSSIAN);
        coefficientNames[0] = context.getString(StringResources.graph_fit_normalized_gaussian_s);
        coefficientNames[1] = context.getString(StringResources.graph_fit_normalized_gaussian_m);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.normalizedGaussianEval(
                x,
                coefficients[0],
                coefficients[1]
                );
    }
}
