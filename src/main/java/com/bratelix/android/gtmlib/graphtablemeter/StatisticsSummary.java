/*
 * Computes summary statistics of one trace over an x range, keeps them as display strings and lays
 * them out as a label/value table. compute pulls the in-range x and y values, gets the numbers
 * from a shared CurveFit instance and formats each with the trace's or base column's units.
 * buildTable only reads those strings, so compute must run first. Deltas and range are taken from
 * values formatted and parsed back, so they agree with the digits on screen.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.text.TextUtils;

import com.bratelix.android.curvefit.CurveFit;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class StatisticsSummary {
    private static CurveFit curveFit = new CurveFit();

    public int sampleCount;
    public String sampleCountText;
    public String meanText;
    public String stdDevText;
    public String minText;
    public String minAtText;
    public String maxText;
    public String maxAtText;
    public String firstXText;
    public String firstYText;
    public String lastXText;
    public String lastYText;
    public String deltaXText;
    public String deltaYText;
    public String rangeText;

    public void compute(Context c, double startWorldX, double endWorldX, DataColumn2 worldXColumn, DataColumn2 traceColumn, XAxisMode xMode) {
        XYValues original = GraphUtils.getXYValues(worldXColumn, traceColumn, startWorldX, endWorldX, xMode);

        boolean debug = LogSettings.isEnabled(LogCategory.Analysis);
        // The result is read by position: 0 is the sample count, 1 the mean, 2 the standard
        // deviation, 3 and 5 the minimum and maximum y, and 4 and 6 the x positions where they
        // occur.
        double[] stats = curveFit.statistics(original.xValues, original.yValues, original.xValues.length, debug);

        sampleCount = (int) stats[0];
        sampleCountText = "" + sampleCount;
        // The first and last lookups below index the arrays at 0 and sampleCount - 1, so they need
        // the arrays to hold at least sampleCount entries. With zero samples, every text field
        // except the count stays null.
        if (sampleCount > 0) {
            if (xMode.equals(XAxisMode.X_MODE_TRACE)) {
                meanText = traceColumn.formatWithUnits(c, stats[1]);
                // Formatted through GraphUtils.formatNumber with 4 as its precision argument, with
                // the trace units, if any, appended after a space instead of through
                // formatWithUnits.
                stdDevText = GraphUtils.formatNumber(stats[2], 4) + (TextUtils.isEmpty(traceColumn.getUnits()) ? "" : " " + traceColumn.getUnits());
                minText = traceColumn.formatWithUnits(c, stats[3]);
                minAtText = worldXColumn.formatWithUnits(c, stats[4]);
                maxText = traceColumn.formatWithUnits(c, stats[5]);
                maxAtText = worldXColumn.formatWithUnits(c, stats[6]);
                firstXText = worldXColumn.formatWithUnits(c, original.xValues[0]);
                firstYText = traceColumn.formatWithUnits(c, original.yValues[0]);
                lastXText = worldXColumn.formatWithUnits(c, original.xValues[sampleCount - 1]);
                lastYText = traceColumn.formatWithUnits(c, original.yValues[sampleCount - 1]);
                // Each end value is formatted as the base column would show it and then parsed
                // back, so the x delta is the difference of the displayed values rather than the
                // raw ones.
                NamedValue nv = new NamedValue(worldXColumn.formatValue(c, original.xValues[0]), null);
                GraphUtils.parseValue(nv);
                double x1 = nv.value;
                nv.name = worldXColumn.formatValue(c, original.xValues[sampleCount - 1]);
                GraphUtils.parseValue(nv);
                double x2 = nv.value;
                if (!xMode.equals(XAxisMode.X_MODE_ROWNUM)) deltaXText = worldXColumn.formatWithUnits(c, x2 - x1);
                else deltaXText = worldXColumn.formatValue(c, x2 - x1);

                nv.name = traceColumn.formatValue(c, original.yValues[0]);
                GraphUtils.parseValue(nv);
                double y1 = nv.value;
                nv.name = traceColumn.formatValue(c, original.yValues[sampleCount - 1]);
                GraphUtils.parseValue(nv);
                double y2 = nv.value;
                deltaYText = traceColumn.formatWithUnits(c, y2 - y1);

                // The range is the displayed maximum minus the displayed minimum, again found by
                // formatting and parsing back.
                nv.name = traceColumn.formatValue(c, stats[3]);
                GraphUtils.parseValue(nv);
                y1 = nv.value;
                nv.name = traceColumn.formatValue(c, stats[5]);
                GraphUtils.parseValue(nv);
                y2 = nv.value;
                rangeText = traceColumn.formatWithUnits(c, y2 - y1);
            } else {
                meanText = traceColumn.formatWithUnits(c, stats[1]);
                stdDevText = GraphUtils.formatNumber(stats[2], 4) + (TextUtils.isEmpty(traceColumn.getUnits()) ? "" : " " + traceColumn.getUnits());
                minText = traceColumn.formatWithUnits(c, stats[3]);
                minAtText = String.valueOf(stats[4]);
                maxText = traceColumn.formatWithUnits(c, stats[5]);
                maxAtText = String.valueOf(stats[6]);
                firstXText = String.valueOf(original.xValues[0]);
                firstYText = traceColumn.formatWithUnits(c, original.yValues[0]);
                lastXText = String.valueOf(original.xValues[sampleCount - 1]);
                lastYText = traceColumn.formatWithUnits(c, original.yValues[sampleCount - 1]);
                // With first x 1.04 and last x 3.96 the strings are "1.0" and "4.0", so once
                // parsed back the delta text is "3.0" rather than 2.92.
                NamedValue nv = new NamedValue(String.format("%.1f", original.xValues[0]), null);
                GraphUtils.parseValue(nv);
                double x1 = nv.value;
                nv.name = String.format("%.1f", original.xValues[sampleCount - 1]);
                GraphUtils.parseValue(nv);
                double x2 = nv.value;
                deltaXText = String.format("%.1f", (x2 - x1));

                nv.name = traceColumn.formatValue(c, original.yValues[0]);
                GraphUtils.parseValue(nv);
                double y1 = nv.value;
                nv.name = traceColumn.formatValue(c, original.yValues[sampleCount - 1]);
                GraphUtils.parseValue(nv);
                double y2 = nv.value;
                deltaYText = traceColumn.formatWithUnits(c, y2 - y1);

                nv.name = traceColumn.formatValue(c, stats[3]);
                GraphUtils.parseValue(nv);
                y1 = nv.value;
                nv.name = traceColumn.formatValue(c, stats[5]);
                GraphUtils.parseValue(nv);
                y2 = nv.value;
                rangeText = traceColumn.formatWithUnits(c, y2 - y1);
            }
        }
    }

    /**
     * Builds rows from the strings left by compute. In locked orientation only mean and sample
     * count appear; otherwise standard deviation, minimum and maximum with their x positions, and
     * the y range are added.
     */
    public TextTable buildTable(DialogHostActivity activity, DataColumn2 worldX, DataColumn2 traceColumn) {
        TextTable overflow = new TextTable();
        if (sampleCount > 0) {
            // Labels carry a trailing space because TextTable draws each value directly after its
            // label's measured width.
            overflow.addRow(activity.getString(StringResources.graph_statistics_mean) + " ", meanText);
            if (!activity.isLockedOrientation()) overflow.addRow(activity.getString(StringResources.graph_statistics_std_dev) + " ", stdDevText);
            overflow.addRow(activity.getString(StringResources.graph_statistics_samples) + " ", sampleCountText);
            if (!activity.isLockedOrientation()) {
                overflow.addRow(activity.getString(StringResources.graph_statistics_min) + " ", minText);
                overflow.addRow(" ", activity.getString(StringResources.graph_statistics_at, minAtText));
                overflow.addRow(activity.getString(StringResources.graph_statistics_max) + " ", maxText);
                overflow.addRow(" ", activity.getString(StringResources.graph_statistics_at, maxAtText));
                overflow.addRow(activity.getString(StringResources.graph_statistics_delta_y) + " ", rangeText);
            }
        } else {
            // With no samples, only the count row is added, showing 0.
            overflow.addRow(activity.getString(StringResources.graph_statistics_samples) + " ", String.format("%d", sampleCount));
        }
        // The trace column's first index becomes the table color, which TextTable passes straight
        // to Paint.setColor for its bar.
        overflow.color = traceColumn.getFirstIndex();
        return overflow;
    }

}
