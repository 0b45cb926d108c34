/*
 * Fit curve for EquationType.INVERSE_EXPONENT. It evaluates three coefficients through
 * curveFit.inverseExponentEval and swaps coefficientOrder entries 1 and 2.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;

public class InverseExponentFit extends GraphFitCurve {
    public InverseExponentFit(Context context) {
        super(context, EquationType.INVERSE_EXPONENT);
        coefficientOrder[1] = 2;
        coefficientOrder[2] = 1;
    }
    @Override
    protected double evaluate(Double x) {
        return curveFit.inverseExponentEval(x,
                coefficients[0],
                coefficients[1],
                coefficients[2]
        );
    }
    @Override
    public boolean isTooLarge(int pointCount) {
        return pointCount > 250;
    }

}
