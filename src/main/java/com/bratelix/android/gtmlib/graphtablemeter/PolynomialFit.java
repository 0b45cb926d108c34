/*
 * Polynomial fit curve whose degree is floor(fitType), passed to the superclass. It labels its
 * coefficients from an array resource and evaluates with as many coefficients as coefficientNames
 * holds. isValid accepts only whole degrees from 1 to CurveFit.sigFigs.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.content.res.Resources;

import com.bratelix.android.curvefit.CurveFit;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.ArrayResources;
import com.bratelix.android.gtmlib.StringResources;

import java.util.List;

public class PolynomialFit extends GraphFitCurve {

    public PolynomialFit(Context context, double fitType) {
        super(context, EquationType.POLYNOMIAL, (int) Math.floor(fitType));
        // Copy the coefficient names from resources.
        Resources resources = context.getResources();
        String[] polynomialCoefficients = resources.getStringArray(ArrayResources.graph_fit_polynomial_coefficients);
        // Copies one name per coefficient, or fewer when the resource array is shorter.
        System.arraycopy(polynomialCoefficients, 0, coefficientNames, 0, Math.min(polynomialCoefficients.length, coefficientNames.length));
    }

    @Override
    protected double evaluate(Double x) {
        return curveFit.polynomialEval(x, coefficients, coefficientNames.length);
    }
    @Override
    public XVariableType getXType() {
        return XVariableType.POLYNOMIAL;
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
                return (1.0 <= value.value && value.value <= CurveFit.sigFigs &&
                        Math.floor(value.value) == value.value
                );
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

}
