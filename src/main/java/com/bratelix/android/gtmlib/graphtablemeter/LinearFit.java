/*
 * Fits a straight line y = m·x + b with curveFit.linearFit. fit takes the points between two x
 * limits, and appendResults takes a given map of points; both go through fitData. draw paints the
 * fit as one segment between xMin and xMax, with a thin black line on top. getCoefficientResults
 * reports slope, intercept, correlation and RMSE, or the error message when the fit failed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.graphics.Canvas;

import com.bratelix.android.curvefit.CurveFit;
import com.bratelix.android.curvefit.CurveFitError;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinearFit extends GraphFitCurve {
    private double correlation;

    public LinearFit(Context context) {
        super(context, EquationType.LINEAR);
    }

    /**
     * Result array layout: fit[0] is an index into CurveFitError.values(), fit[1] the RMSE, fit[2]
     * the slope, fit[3] the intercept and fit[8] the correlation. On an error status the
     * coefficients, rmse and correlation keep their previous values.
     */
    private void fitData(XYValues data) {
        LogSettings.isEnabled(LogCategory.Analysis);
        double[] fit = curveFit.linearFit(data.xValues, data.yValues, data.xValues.length, true);
        fitStatus = CurveFitError.values()[(int)fit[0]];
        if (CurveFit.isNoError(fitStatus)) {
            coefficients[0] = fit[2];
            coefficients[1] = fit[3];
            rmse = fit[1];
            correlation = fit[8];
        }
    }
    @Override
    protected double evaluate(Double x) {
        // coefficients[0] is the slope and [1] the intercept; e.g. m 2, b 1 and x 3 give 7.
        return coefficients[0] * x + coefficients[1];
    }

    @Override
    public void fit(double xAxisMin, double xAxisMax,
                    DataColumn2 xColumn, DataColumn2 yColumn,
                    double[] time, XAxisMode xMode) {
        xMin = xAxisMin;
        xMax  = xAxisMax;
        XYValues data = GraphUtils.getXYValues(xColumn, yColumn, xMin, xMax, xMode);
        fitData(data);
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, int lineWidth, int lineColor) {
        if (CurveFit.isNoError(fitStatus)) {
            // A line needs only its two end points; e.g. xMin 0, xMax 10, m 2 and b 1 give y 1 and
            // 21.
            double yMin = coefficients[0]*xMin + coefficients[1];
            double yMax = coefficients[0]*xMax + coefficients[1];
            int px1 = (int) graphView.worldToScreen(true, xMin);
            int py1 = (int) graphView.worldToScreen(false, yMin);
            int px2 = (int) graphView.worldToScreen(true, xMax);
            int py2 = (int) graphView.worldToScreen(false, yMax);
            paint.setStrokeWidth(lineWidth);
            paint.setColor(lineColor);
            canvas.drawLine(px1, py1, px2, py2, paint);
            // Thin black line over the fit line.
            paint.setStrokeWidth(1);
            paint.setColor(graphView.getContext().getResources().getColor(ColorResources.black));
            canvas.drawLine(px1, py1, px2, py2, paint);
        }
    }
    @Override
    public void appendResults(LinkedHashMap<Double, Double> data, double[] time, XAxisMode xMode) {
        double[] xValues = new double[data.size()];
        double[] yValues = new double[data.size()];
        int i = 0;
        for (Map.Entry<Double,Double> o : data.entrySet()) {
            xValues[i] = o.getKey();
            yValues[i] = o.getValue();
            ++i;
        }
        XYValues values = new XYValues(xValues, yValues);
        xMin = xValues[0];
        xMax = xValues[xValues.length - 1];
        fitData(values);
    }
    @Override
    public TextTable getCoefficientResults(Context context, int color) {
        TextTable table = new TextTable();
        if (CurveFit.isNoError(fitStatus)) {
            table.addRow(context.getString(StringResources.graph_fit_linear_m) + " ", GraphUtils.formatNumber(coefficients[0], 4));
            table.addRow(context.getString(StringResources.graph_fit_linear_b) + " ", GraphUtils.formatNumber(coefficients[1], 4));
            table.addRow(context.getString(StringResources.graph_fit_corr) + " ", GraphUtils.formatNumber(correlation, 4));
            table.addRow(context.getString(StringResources.graph_fit_rmse) + " ",  GraphUtils.formatNumber(rmse, 4));
        } else {
            // A failed fit gives one row with the error message and no value.
            table.addRow(getErrorMessage(context), null);
        }
        table.color = color;
        return table;
    }

}
