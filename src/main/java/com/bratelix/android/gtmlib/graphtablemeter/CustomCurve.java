/*
 * Fits an equation in x that the user types. The constructor checks the text with CurveFit,
 * compiles it to a byte form and sizes the coefficient arrays from the count that form reports,
 * each starting at 1. fit, evaluate, getUnitLabel and getSubtitle all work on that compiled form,
 * so they rely on the constructor's check having passed. getEquationError and isValid check any
 * text on their own without changing this curve.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bratelix.android.curvefit.CurveFit;
import com.bratelix.android.curvefit.CurveFitError;
import com.bratelix.android.curvefit.CurveFitParseError;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.util.Arrays;
import java.util.List;

public class CustomCurve extends GraphFitCurve {
    /**
     * Source text of the equation; empty when attrs is null or empty.
     */
    String equation;
    /**
     * Compiled form from customParse; set only when the status check reports NO_ERROR.
     */
    byte[] compiledEquation;

    //attrs has two entries:
    //0 is the equation, or ""
    //1 selects the angle mode: "true" for radians, otherwise degrees
    public CustomCurve(Context context, List<String> attrs) {
        super(context, EquationType.CUSTOM);
        equation = attrs == null || attrs.isEmpty() ? "" : attrs.get(0);
        int[] status = curveFit.customGetStatus(equation, "x", true);
        // status[0] holds the ordinal of a CurveFitParseError.
        CurveFitParseError parseError = CurveFitParseError.values()[status[0]];
        if (CurveFitParseError.NO_ERROR == parseError) {
            // attrs[1] of "true" compiles the equation for radians; any other value compiles it
            // for degrees.
            compiledEquation = curveFit.customParse(equation, "x", "true".equals(attrs.get(1)), true);
            // The count comes from the compiled equation, so the arrays match the coefficients the
            // user wrote; names are read back from the equation and the display order is the
            // identity.
            int numCoefficients = curveFit.customGetNumCoefficients(compiledEquation, true);
            coefficients = new double[numCoefficients];
            coefficientErrors = new double[numCoefficients];
            coefficientNames = new String[numCoefficients];
            coefficientOrder = new int[numCoefficients];
            for (int i = 0; i < numCoefficients; ++i) {
                coefficients[i] = 1;
                coefficientErrors[i] = 0;
                coefficientNames[i] = curveFit.customGetCoefficientName(compiledEquation, i, "x", true);
                coefficientOrder[i] = i;
            }
        } else {
            // On a parse error nothing is compiled and the coefficient arrays are left unset,
            // because initCoefficients does nothing in this class.
            Log.e("GraphFitCurveCustom", "Bad custom fit equation (ok during UI): "+equation);
        }
    }

    @Override
    protected double evaluate(Double x) {
        // Evaluation works on the compiled form, not on the equation text.
        return curveFit.customEval(x, coefficients, coefficients.length, compiledEquation,true);
    }

    @Override
    public XVariableType getXType() {
        return XVariableType.CUSTOM;
    }

    /**
     * Returns a localized message for the text's parse status. Statuses without a case, including
     * NO_ERROR, give "", as does an empty text with a PARSE status.
     */
    public String getEquationError(Context context, String expression) {
        String error = "";
        int[] status = curveFit.customGetStatus(expression, "x", true);
        CurveFitParseError parseError = CurveFitParseError.values()[status[0]];
        switch (parseError) {
            case PARSE:
                // If status[1] were 3 for "a*x)", the message would quote "a*x".
                error = expression.isEmpty()? "" : context.getString(
                        R.string.graph_fit_custom_error_parse,
                        // Show the part of the expression which parses.
                        // 0 is the error code, 1 is the index of the first unparseable character.
                        expression.substring(0, status[1]));
                break;
            case MISSING_X:
                error = context.getString(
                        R.string.graph_fit_custom_error_missing_x);
                break;
            case MISSING_COEFFICIENT:
                error = context.getString(
                        R.string.graph_fit_custom_error_missing_coefficient);
                break;
        }
        return error;
    }

    @Override
    public String getUnitLabel(Context context, List<String> attrs) {

        //this assumes custom curves are either trig, or not.
        return curveFit.customIsTrig(compiledEquation, false) ? context.getString(
                TextUtils.equals("true", attrs.get(1)) ?
                        R.string.graph_fit_radians_lower : R.string.graph_fit_degrees_lower) : "";
    }


    /**
     * Follows the same steps as GraphFitCurve.fit, but calls customFit with the compiled equation
     * instead of passing an equation type and fit parameter to lmcurvefit.
     */
    @Override
    public void fit(double xMin, double xMax, DataColumn2 x, DataColumn2 y, double[] weight, XAxisMode xAxisMode) {
        this.xMin = xMin;
        this.xMax = xMax;
        // Only the points that getXYValues returns for this range and axis mode are fitted.
        XYValues values = GraphUtils.getXYValues(x, y, xMin, xMax, xAxisMode);

        // If there are fewer points than coefficients, then curve fit will crash
        if (coefficients.length > values.xValues.length) {
            fitStatus = CurveFitError.TOO_FEW_POINTS;
            return;
        }
        boolean debugLevenbergCurveFit = LogSettings.isEnabled(LogCategory.Analysis);
        // Without start values (the default) or with a count that does not match, every
        // coefficient starts at 1, as in GraphFitCurve.fit.
        if (weight == null || weight.length != coefficients.length) {
            // For example, three coefficients with a two-entry or null array give {1, 1, 1}.
            weight = new double[coefficients.length];
            Arrays.fill(weight, 1);
        }
        // The result holds the status, then the rmse, then every coefficient, then every
        // coefficient error.
        double[] result =
                curveFit.customFit(values.xValues, values.yValues, values.xValues.length, weight, weight.length,
                        compiledEquation, debugLevenbergCurveFit);
        fitStatus = CurveFitError.values()[(int) result[0]];
        // On a failed fit the coefficients keep their previous values, and fitStatus carries the
        // error for getCoefficientResults.
        if (CurveFit.isNoError(fitStatus)) {
            rmse = result[1];
            System.arraycopy(result, 2, coefficients, 0, coefficients.length);
            // With 3 coefficients, values come from result[2..4] and errors from result[5..7].
            System.arraycopy(result, 2 + coefficients.length, coefficientErrors, 0, coefficientErrors.length);
        }
    }


    /**
     * Empty because the superclass constructor calls this before the constructor body runs; this
     * stops it from sizing coefficients from the EquationType tables. The body sizes them from the
     * compiled equation instead.
     */
    @Override
    protected void initCoefficients(Context context, EquationType type, int fitParameter) {
    }

    /**
     * True only when the text parses with NO_ERROR; attr is not used.
     */
    @Override
    public boolean isValid(String expression, double attr) {
        int[] status = curveFit.customGetStatus(expression, "x", true);
        CurveFitParseError parseError = CurveFitParseError.values()[status[0]];
        return CurveFitParseError.NO_ERROR == parseError;
    }


    @Override
    public String getSubtitle(Context context, EquationType type) {
        // The subtitle shows the equation as CurveFit prints it back from the compiled form, not
        // the raw text.
        String expression = curveFit.customGetPrettyEquation(compiledEquation, "x", false,true);
        return context.getResources().getString(R.string.graph_fit_custom_subtitle, expression);
    }
}
