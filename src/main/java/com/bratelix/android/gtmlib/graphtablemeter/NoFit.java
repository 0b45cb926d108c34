/*
 * Placeholder curve for EquationType.NONE. fit and draw do nothing, evaluate returns 0 for every
 * x, and getCoefficientResults returns null, so callers must handle a null table. Its constructor
 * is package-private.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.graphics.Canvas;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;

public class NoFit extends GraphFitCurve {
    NoFit(Context context) {
        super(context, EquationType.NONE);
    }

    @Override
    protected double evaluate(Double x) {
        return 0;
    }
    @Override
    public void fit(double axisMin, double axisMax, DataColumn2 xColumn, DataColumn2 yColumn, double[] time, XAxisMode xMode) {
    }

    @Override
    public void draw(GraphView graphView, Canvas canvas, int mGraphLineWidth, int color) {

    }

    @Override
    public TextTable getCoefficientResults(Context context, int traceColor) {
        return null;
    }
}
