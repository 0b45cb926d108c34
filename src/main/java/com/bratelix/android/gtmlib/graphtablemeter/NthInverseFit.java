/*
 * Fit curve for EquationType.NTH_INVERSE, where fitParameter is a user-chosen exponent passed to
 * curveFit.nthInverseEval together with two fitted coefficients. The unit label shows the first
 * fit parameter, and isValid limits the exponent's range.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.StringResources;

import java.util.List;

public class NthInverseFit extends GraphFitCurve {

    public NthInverseFit(Context context, double fitType) {
        super(context, EquationType.NTH_INVERSE);
        this.fitParameter = fitType;
    }



    @Override
    protected double evaluate(Double x) {
        return curveFit.nthInverseEval(x,
                coefficients[0],
                coefficients[1],
                fitParameter
                );
    }
    @Override
    public XVariableType getXType() {
        return XVariableType.POWER;
    }
    @Override
    public String getUnitLabel(Context context, List<String> fitParameters) {
        return context.getString(StringResources.graph_fit_n, fitParameters.get(0));
    }
    @Override
    public boolean isValid(String fitParamText, double delta) {
        try {
            NamedValue value = new NamedValue(fitParamText, null);
            GraphUtils.parseValue(value);
            if (value.value != null) {
                value.value += delta;
                return (-99.9 <= value.value && value.value <= 99.9);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

}
