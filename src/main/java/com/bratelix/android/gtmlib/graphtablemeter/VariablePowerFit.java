/*
 * Fit curve for EquationType.VARIABLE_POWER. fitParameter is a fixed exponent passed to
 * curveFit.powerEval with the first fitted coefficient.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.StringResources;

import java.util.List;

public class VariablePowerFit extends GraphFitCurve {
    public VariablePowerFit(Context context, double fitType) {
        super(context, EquationType.VARIABLE_POWER);
        this.fitParameter = fitType;
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.powerEval(x, coefficients[0], fitParameter);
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
