/*
 * Fit curve for EquationType.SIN. It evaluates four fitted coefficients with curveFit.sineEval and
 * passes fitParameter truncated to an int as the last argument.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.StringResources;

import java.util.List;

public class SineFit extends GraphFitCurve {

    public SineFit(Context context, double fitType) {
        super(context, EquationType.SIN);
        this.fitParameter = fitType;
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.sineEval(x,
                coefficients[0],
                coefficients[1],
                coefficients[2],
                coefficients[3],
                (int)fitParameter
                );
    }
    @Override
    public XVariableType getXType() {
        return XVariableType.RADIANS;
    }
    @Override
    public String getUnitLabel(Context context, List<String> fitParameters) {
        return context.getString("true".equals(fitParameters.get(0)) ?
                StringResources.graph_fit_radians_lower :
                StringResources.graph_fit_degrees_lower);
    }

}
