/*
 * Holds parallel x and y value arrays, stored as given with no copy or length check.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public class XYValues {

    public final double[] xValues;
    public final double[] yValues;

    XYValues(final double[] xValues, final double[] yValues) {
        this.xValues = xValues;
        this.yValues = yValues;
    }
}
