/*
 * Base for the curve fits drawn over graph data. create maps an EquationType and its attribute
 * strings to a subclass, and the constructor sizes the coefficient, error, name and order arrays
 * from CurveFit's count for that type. fit gathers the points in an x range, runs
 * CurveFit.lmcurvefit, and stores the status, rmse, coefficients and errors. draw samples evaluate
 * once per screen column into a cached path. getCoefficientResults and getCoefficients report
 * values in coefficientOrder, and reset clears the cached path so the next draw rebuilds it.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.bratelix.android.curvefit.CurveFit;
import com.bratelix.android.curvefit.CurveFitError;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class GraphFitCurve {
    /**
     * Set by initCoefficients; its ordinal selects the equation in getNumCoefficients and
     * lmcurvefit.
     */
    private EquationType curveType;
    /**
     * Cached screen path of the fitted curve; draw builds it only while it is empty, and reset
     * clears it.
     */
    private final PointSeries linePath = new PointSeries(0);
    /**
     * One CurveFit instance shared by every curve.
     */
    static CurveFit curveFit = new CurveFit();

    /**
     * x range of the last fit; draw limits the path to this range.
     */
    double xMin;
    double xMax;
    /**
     * Status of the last fit; draw and the coefficient table show values only when
     * CurveFit.isNoError accepts it.
     */
    CurveFitError fitStatus;

    Paint paint = new Paint();
    /**
     * Passed to lmcurvefit with the type. initCoefficients sets it to n, and subclasses that take
     * a parameter overwrite it with the value create parsed.
     */
    double fitParameter = 1;
    public double[] coefficients;
    public String[] coefficientNames;
    /**
     * Display order: row i shows the coefficient at coefficientOrder[i], which initCoefficients
     * sets to 0, 1, 2 and so on.
     */
    public int[] coefficientOrder;
    protected double[] coefficientErrors;
    /**
     * Taken from result[1] of the last successful fit.
     */
    protected double rmse;

    /**
     * Sets up the stroke paint used by draw, then sizes the coefficients with n = 0. Subclasses
     * that take a parameter set fitParameter after this runs.
     */
    GraphFitCurve(Context context, EquationType type) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        initCoefficients(context, type, 0);
    }

    /**
     * numCoefficients is passed to initCoefficients as n, so it also becomes fitParameter; the
     * paint keeps its default settings here.
     */
    GraphFitCurve(Context context, EquationType type, int numCoefficients) {
        initCoefficients(context, type, numCoefficients);
    }

    /**
     * attrs[0], when present and numeric, becomes the fit parameter; otherwise it stays 1. For the
     * trig fits attrs[0] is "true" (radians, parameter 1) or "false" (degrees, parameter 0). CUSTOM
     * receives the whole list. An unhandled type is logged and null is returned.
     */
    public static GraphFitCurve create(Context context, EquationType type, List<String> attrs) {
        // For example, "true" gives 1, "false" gives 0 and "3" gives 3.0; for "abc" the parse
        // fails and the value stays 1.
        double fitParameter = 1;
        try {
            if (attrs != null && !attrs.isEmpty()) {
                fitParameter = "true".equals(attrs.get(0)) ? 1 : "false".equals(attrs.get(0)) ? 0
                        : Double.parseDouble(attrs.get(0));
            }
        } catch (NumberFormatException error) {
        }
        // Stays null for any type that has no case, after the log below.
        GraphFitCurve curve = null;
        switch (type) {
            case NONE: curve = new NoFit(context); break;
            case PROPORTIONAL: curve = new ProportionalFit(context); break;
            case LINEAR: curve = new LinearFit(context); break;
            case QUADRATIC: curve = new QuadraticFit(context); break;
            case POLYNOMIAL: curve = new PolynomialFit(context, fitParameter); break;
            case POWER: curve = new PowerFit(context); break;
            case VARIABLE_POWER: curve = new VariablePowerFit(context, fitParameter); break;
            case INVERSE:  curve = new InverseFit(context); break;
            case INVERSE_SQUARED:  curve = new InverseSquaredFit(context); break;
            case NTH_INVERSE: curve = new NthInverseFit(context, fitParameter); break;
            case NATURAL_EXPONENT: curve = new NaturalExponentFit(context); break;
            case NATURAL_LOG: curve = new NaturalLogFit(context); break;
            case BASE_10_EXPONENT: curve = new Base10ExponentCurve(context); break;
            case BASE_10_LOG: curve = new Base10LogCurve(context); break;
            case SIN: curve = new SineFit(context, fitParameter); break;
            case COSINE_SQUARED: curve = new CosineSquaredCurve(context, fitParameter); break;
            case NORMALIZED_GAUSSIAN: curve = new NormalizedGaussianFit(context); break;
            case GAUSSIAN: curve = new GaussianCurve(context); break;
            case COSINE: curve = new CosineCurve(context, fitParameter); break;
            case INVERSE_EXPONENT: curve = new InverseExponentFit(context); break;
            case CUSTOM: curve = new CustomCurve(context, attrs); break;
            default:
                Log.e("GraphFitCurve", "Trying to create invalid curve fit of type: " + type);
                break;
        }
        return curve;
    }

    public static String getName(Context context, EquationType type) {
        // Names are indexed by the type's ordinal, so the string array must follow the
        // EquationType order.
        return context.getResources().getStringArray(
                R.array.graph_fit_names)[type.ordinal()];
    }

    // subclasses implement!
    protected abstract double evaluate(Double x);

    /**
     * Default x variable kind; the trig and custom subclasses override it.
     */
    public XVariableType getXType() {
        return XVariableType.NONE;
    }

    /**
     * Placeholder table showing the calculating message in the given color while a fit runs.
     */
    public TextTable createCalculatingResult(Context context, int color) {
        TextTable result = new TextTable();
        result.addRow(context.getString(R.string.graph_fit_calculating), "");
        result.color = color;
        return result;
    }

    /**
     * Only TOO_FEW_POINTS and EXCEPTION have messages; every other status gives "".
     */
    String getErrorMessage(Context context) {
        String result = "";
        switch(fitStatus) {
            case TOO_FEW_POINTS:
                result = context.getString(R.string.analysis_error_too_few_points);
                break;
            case EXCEPTION:
                result = context.getString(R.string.analysis_error_exception);
                break;
        }
        return result;
    }

    /**
     * No unit label by default; the trig and custom curves return an angle label.
     */
    public String getUnitLabel(Context context, List<String> attrs) {
        return "";
    }

    /**
     * Fits the points of x and y within [xMin, xMax]. On success the coefficients,
     * coefficientErrors and rmse are replaced; otherwise only fitStatus changes.
     */
    public void fit(double xMin, double xMax, DataColumn2 x, DataColumn2 y, double[] weight, XAxisMode xAxisMode) {
        this.xMin = xMin;
        this.xMax = xMax;
        XYValues values = GraphUtils.getXYValues(x, y, xMin, xMax, xAxisMode);

        // If there are fewer points than coefficients, then curve fit will crash
        if (coefficients.length > values.xValues.length) {
            fitStatus = CurveFitError.TOO_FEW_POINTS;
            return;
        }
        boolean logEnabled = LogSettings.isEnabled(LogCategory.Analysis);
        // w always has exactly one entry per coefficient: with a null weight or a length mismatch
        // every entry is 1, so 2 coefficients give {1, 1}.
        double[] w = weight;
        if (weight == null || coefficients.length != weight.length) {
            w = new double[coefficients.length];
            for (int i = 0; i < w.length; ++i) {
                w[i] = 1;
            }
        }
        double[] result = curveFit.lmcurvefit(values.xValues, values.yValues, values.xValues.length, w, w.length, fitParameter, curveType.ordinal(), logEnabled);
        // result[0] is a CurveFitError ordinal and result[1] the rmse, followed by the
        // coefficients and then their errors.
        fitStatus = CurveFitError.values()[(int) result[0]];
        if (CurveFit.isNoError(fitStatus)) {
            rmse = result[1];
            System.arraycopy(result, 2, coefficients, 0, coefficients.length);
            for (int i = 0; i < coefficientErrors.length; ++i) {
                // With 2 coefficients, the errors are read from result[4] and result[5].
                coefficientErrors[i] = result[i + 2 + coefficients.length];
            }
        }
    }




    /**
     * Records the type and n, which also becomes fitParameter, and asks CurveFit how many
     * coefficients the type has for that n. Each coefficient starts at 1 with error 0 and identity
     * order. A count of 0 or less leaves the arrays as they were.
     */
    protected void initCoefficients(Context context, EquationType type, int n) {
        curveType = type;
        fitParameter = n;
        int numCoefficients = curveFit.getNumCoefficients(curveType.ordinal(), n);
        if (numCoefficients > 0) {
            coefficients = new double[numCoefficients];
            coefficientErrors = new double[numCoefficients];
            String[] coefficientLabels = context.getResources()
                    .getStringArray(R.array.graph_fit_coefficient_names);
            coefficientNames = new String[numCoefficients];
            coefficientOrder = new int[numCoefficients];
            for (int i = 0; i < numCoefficients; ++i) {
                coefficients[i] = 1;
                coefficientErrors[i] = 0;
                // Names are taken by position, so coefficient i is labelled with entry i of
                // graph_fit_coefficient_names.
                coefficientNames[i] = coefficientLabels[i];
                coefficientOrder[i] = i;
            }
        }
    }

    /**
     * Draws only after a successful fit, and reuses the path until reset is called.
     * stroke_width_id is used directly as the stroke width.
     */
    public void draw(GraphView graphView, Canvas canvas, int stroke_width_id, int color) {
        if (CurveFit.isNoError(fitStatus)) {
            if (linePath.isEmpty()) {
                int x1 = (int) graphView.worldToScreen(true, xMin);
                int x2 = (int) graphView.worldToScreen(true, xMax);
                // Clip the fit range to the canvas: with x1 = -20, x2 = 500 and a width of 300,
                // columns 0 to 300 are sampled, so len = 301.
                int start = Math.max(x1, 0);
                int end = Math.min(x2, canvas.getWidth());
                int len = end - start + 1;

                // A range of one column or less, or one lying fully off screen so that end <
                // start, leaves the path empty.
                if (1 < len) {
                    linePath.reset(len);
                    boolean moveTo = true;
                    for (int sx = start; sx <= end; ++sx) {
                        // One sample per screen column: each column is mapped back to x,
                        // evaluated, and then mapped to a screen y.
                        Double x = graphView.screenToWorld(true, sx);
                        Double y = evaluate(x);
                        if (y == null || y.isNaN()) {
                            // The function is not defined at this spot.
                            // This usually means a gap in the series, that can be seen as a discontinuity in the data points
                            // or an undefined value such as log(0) or sqrt(-1)
                            moveTo = true; // Do a moveTo next time.
                        } else {
                            int sy = (int) graphView.worldToScreen(false, y);
                            // The first defined point after the start or after a gap begins a new
                            // subpath.
                            if (moveTo) {
                                linePath.moveTo(sx, sy);
                                moveTo = false;
                            } else {
                                linePath.lineTo(sx, sy);
                            }
                        }
                    }
                } else {
                    linePath.reset(0);
                }
            }
            // The path is stroked twice: first wide in the fit color, then as a 1-pixel black line
            // on top.
            if ( ! linePath.isEmpty() ) {
                paint.setStrokeWidth(stroke_width_id);
                paint.setColor(color);
                linePath.draw(canvas, paint, DrawMode.LINES);
                paint.setStrokeWidth(1);
                paint.setColor(graphView.getContext().getResources().getColor(R.color.black));
                linePath.draw(canvas, paint, DrawMode.LINES);
            }
        }
    }

    public void appendResults(LinkedHashMap<Double, Double> map, double[]weights, XAxisMode xAxisMode) {
    }

    public boolean isTooLarge(int numDataPoints) {
        // More than 1000 points counts as too large; exactly 1000 does not.
        return 1000 < numDataPoints;
    }


    /**
     * Any expression is valid by default; CustomCurve overrides this to check the text.
     */
    public boolean isValid(String expression, double attr) {
        return true;
    }

    /**
     * On success, adds one row per coefficient in display order, with the value formatted to 4 by
     * GraphUtils.formatNumber and the error to two decimals, then an rmse row. Otherwise adds a
     * single row holding the error message.
     */
    public TextTable getCoefficientResults(Context context, int resultColor) {
        TextTable textTable = new TextTable();
        if (CurveFit.isNoError(fitStatus)) {
            for (int i = 0; i < coefficients.length; ++i) {
                int index = coefficientOrder[i];
                String val = GraphUtils.formatNumber(coefficients[index], 4);
                String error = String.format("%.2f", coefficientErrors[index]);
                textTable.addRow(coefficientNames[index] + " ",context.getString(R.string.val_error, val, error));
            }
            textTable.addRow(context.getString(R.string.graph_fit_rmse) + " ",
                    GraphUtils.formatNumber(rmse, 4));
        } else {
            String error = getErrorMessage(context);
            textTable.addRow(error, null);
        }
        textTable.color = resultColor;
        return textTable;
    }

    public String getSubtitle(Context context, EquationType type) {
        // Subtitles are indexed by ordinal, like the names; CustomCurve builds its own from the
        // equation.
        return context.getResources().getStringArray(
                R.array.graph_fit_subtitles)[type.ordinal()];
    }

    /**
     * Returns name and value pairs in coefficientOrder, or null when there are no coefficients.
     */
    public NamedValue[] getCoefficients() {
        NamedValue[] result = null;
        if (coefficients != null && coefficients.length > 0) {
            result = new NamedValue[coefficients.length];
            for (int i = 0; i < coefficients.length; i++) {
                int index = coefficientOrder[i];
                NamedValue v = new NamedValue(coefficientNames[index], coefficients[index]);
                result[i] = v;
            }
        }
        return result;
    }

    /**
     * Clears the cached path so the next draw rebuilds it.
     */
    public void reset() {
        linePath.reset(0);
    }
}
