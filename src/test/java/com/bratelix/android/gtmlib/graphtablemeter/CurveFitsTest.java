/*
 * Builds pairs of manual DataColumn2 columns from known curves. It fits them with
 * GraphFitCurve.create and fit, and compares the resulting coefficients with the curve's own. fit
 * takes the range bounds, the x and y columns, optional start values and an x-axis mode, and
 * leaves fitStatus and coefficients on the fit object. Two further tests check that
 * GraphHelperSelection keeps start values and that StatisticsSummary counts and summarizes a
 * range.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratelix.android.curvefit.CurveFitError;
import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.dataworld.DataColumn;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The curve fits of a selection, through the fit classes as GraphHelperSelection and FitTask run
 * them: points made from known curves give those curves' coefficients back.
 */
@RunWith(AppTestRunner.class)
public class CurveFitsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Lets each test give its curve as a lambda from x to y.
     */
    private interface Curve {
        double at(double x);
    }

    /**
     * The id and name are the same, values are formatted to three decimals and there are no units.
     */
    private static DataColumn2 column(String name) {
        DataColumn spec = new DataColumn();
        spec.id = name;
        spec.name = name;
        spec.formatStr = "%.3f";
        spec.units = "";
        return new DataColumn2(spec, SensorType.MANUAL, "");
    }

    /**
     * Returns x and y columns of equal length, where row i holds xs[i] and curve(xs[i]).
     */
    private static DataColumn2[] columns(double[] xs, Curve curve) {
        DataColumn2 x = column("x");
        DataColumn2 y = column("y");
        for (double v : xs) {
            x.addValue(v);
            y.addValue(curve.at(v));
        }
        return new DataColumn2[] {x, y};
    }

    /**
     * For example, range(-2, 0.25, 20) gives -2, -1.75, …, 2.75.
     */
    private static double[] range(double from, double step, int count) {
        double[] xs = new double[count];
        for (int i = 0; i < count; i++) {
            xs[i] = from + i * step;
        }
        return xs;
    }

    @Test
    public void linearFitUsesOnlyThePointsInsideTheSelection() {
        // The last point lies off the line and outside the selected range 0..9.
        double[] xs = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20};
        // The point at x = 20 has y = 0, off the line y = 2x + 1. Only fitting over 0..9 returns
        // slope 2 and intercept 1, in that order.
        DataColumn2[] c = columns(xs, x -> x < 10 ? 2 * x + 1 : 0);
        GraphFitCurve fit = GraphFitCurve.create(context, EquationType.LINEAR, null);
        fit.fit(0, 9, c[0], c[1], null, XAxisMode.X_MODE_TRACE);
        assertEquals(CurveFitError.NO_ERROR, fit.fitStatus);
        assertArrayEquals(new double[] {2, 1}, fit.coefficients, 1e-9);
    }

    @Test
    public void quadraticFitFindsTheCurveFromTheDefaultStartValues() {
        // Twenty points from -2 to 2.75, all inside the fit range -2..3. With null start values
        // the fit must still return 3, -2, 0.5.
        DataColumn2[] c = columns(range(-2, 0.25, 20), x -> 3 * x * x - 2 * x + 0.5);
        GraphFitCurve fit = GraphFitCurve.create(context, EquationType.QUADRATIC, null);
        fit.fit(-2, 3, c[0], c[1], null, XAxisMode.X_MODE_TRACE);
        assertEquals(CurveFitError.NO_ERROR, fit.fitStatus);
        assertArrayEquals(new double[] {3, -2, 0.5}, fit.coefficients, 1e-7);
    }

    @Test
    public void sineFitHonoursTheDegreesChoice() {
        // The dialog stores "false" for degrees; the fit must then read its angles in degrees.
        DataColumn2[] c = columns(range(0, 0.5, 36),
                x -> 2 * Math.sin(Math.toRadians(30 * x + 10)) + 0.7);
        // With the "false" option and start values {1.5, 28, 0, 0}, the fit must land on amplitude
        // 2, 30 degrees per unit x, phase 10 and offset 0.7.
        GraphFitCurve fit = GraphFitCurve.create(context, EquationType.SIN, Arrays.asList("false"));
        fit.fit(0, 18, c[0], c[1], new double[] {1.5, 28, 0, 0}, XAxisMode.X_MODE_TRACE);
        assertEquals(CurveFitError.NO_ERROR, fit.fitStatus);
        assertArrayEquals(new double[] {2, 30, 10, 0.7}, fit.coefficients, 1e-6);
        // At x = 4.2 the angle is 30 × 4.2 + 10 = 136 degrees. evaluate must match 2·sin(136°) +
        // 0.7.
        assertEquals(2 * Math.sin(Math.toRadians(30 * 4.2 + 10)) + 0.7, fit.evaluate(4.2), 1e-6);
    }

    @Test
    public void customCurveFitsWithoutStartValues() {
        // Twelve points from 0 to 5.5. With null start values, A and B come back as 1.5 and -4, in
        // the order the equation's coefficient names give.
        DataColumn2[] c = columns(range(0, 0.5, 12), x -> 1.5 * x * x - 4);
        GraphFitCurve fit = GraphFitCurve.create(context, EquationType.CUSTOM,
                Arrays.asList("A*x^2+B", "false"));
        fit.fit(0, 6, c[0], c[1], null, XAxisMode.X_MODE_TRACE);
        assertEquals(CurveFitError.NO_ERROR, fit.fitStatus);
        assertArrayEquals(new double[] {1.5, -4}, fit.coefficients, 1e-7);
    }

    @Test
    public void startValuesFromTheDialogAreKeptByTheSelection() {
        GraphHelperSelection selection = new GraphHelperSelection(context, 0, 10);
        double[] seeds = {1.5, 28, 0, 0};
        // setCoefficients returns true here, and the same four values come back exactly.
        assertTrue(selection.setCoefficients(seeds));
        assertArrayEquals(seeds, selection.getCoefficients(), 0);
    }

    @Test
    public void statisticsSummarizeTheSelectedPoints() {
        // y = x over 0..10; the selection 2..6 holds 2, 3, 4, 5, 6.
        DataColumn2[] c = columns(range(0, 1, 11), x -> x);
        StatisticsSummary summary = new StatisticsSummary();
        summary.compute(context, 2, 6, c[0], c[1], XAxisMode.X_MODE_TRACE);
        assertEquals(5, summary.sampleCount);
        assertEquals(GraphUtils.formatNumber(Math.sqrt(2.5), 4), summary.stdDevText);
    }
}
