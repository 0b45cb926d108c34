/*
 * Fit curve for the cosine-squared equation with four coefficients, evaluated through the shared
 * CurveFit object. Its x variable is reported as radians, and the label shows the chosen angle
 * mode.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.R;

import java.util.List;

public class CosineSquaredCurve extends GraphFitCurve {
    public CosineSquaredCurve(Context context, double attrs) {
        super(context, EquationType.COSINE_SQUARED);
        this.fitParameter = attrs;
    }
    @Override
    protected double evaluate(Double x) {


        // fitParameter is 1 for radians or 0 for degrees, as set by GraphFitCurve.create, and is
        // truncated to an int for the evaluator.
        return curveFit.cosineSquaredEval(x, coefficients[0],
                coefficients[1], coefficients[2], coefficients[3], (int)fitParameter);
    }

    @Override
    public XVariableType getXType() {
        return XVariableType.RADIANS;
    }
    @Override
    public String getUnitLabel(Context context, List<String> attrs){
        // Only the exact string "true" selects radians; everything else, including "false", gives
        // degrees.
        return context.getString(
                "true".equals(attrs.get(0))? R.string.graph_fit_radians_lower : R.string.graph_fit_degrees_lower);
    }

}
