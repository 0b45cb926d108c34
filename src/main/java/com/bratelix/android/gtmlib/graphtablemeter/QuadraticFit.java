/*
 * Fit curve for EquationType.QUADRATIC, evaluated from three coefficients through
 * curveFit.quadraticEval.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class QuadraticFit extends GraphFitCurve { public QuadraticFit(Context context) {
        super(context, EquationType.QUADRATIC);
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.quadraticEval(x, coefficients[0], coefficients[1], coefficients[2]);
    }

}
