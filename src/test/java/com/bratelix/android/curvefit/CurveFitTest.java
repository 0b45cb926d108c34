/*
 * Each test builds small arrays, calls one CurveFit method with the point count, and checks the
 * returned double array by index. Element 0 of a fit result holds a CurveFitError ordinal, and the
 * later elements hold results. A single CurveFit instance is shared, and no test depends on
 * another's calls.
 */
package com.bratelix.android.curvefit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The native library behind CurveFit, called the way the fit classes call it, for what the
 * fit-class tests (graphtablemeter CurveFitsTest, CustomCurveTest) don't reach: the correlation,
 * RMSE and coefficient errors, the error statuses, the statistics layout and degrees in custom
 * equations.
 */
public class CurveFitTest {
    private final CurveFit curveFit = new CurveFit();

    @Test
    public void linearFitGivesSlopeInterceptAndCorrelation() {
        double[] x = {0, 1, 2, 3, 4};
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            // The points lie exactly on y = -1.5x + 4, so the fit must give slope -1.5, intercept
            // 4, a zero at index 1 and correlation -1 at index 8.
            y[i] = -1.5 * x[i] + 4;
        }
        double[] fit = curveFit.linearFit(x, y, x.length, true);
        assertEquals(CurveFitError.NO_ERROR.ordinal(), (int) fit[0]);
        assertEquals(0, fit[1], 1e-12);
        assertEquals(-1.5, fit[2], 1e-12);
        assertEquals(4, fit[3], 1e-12);
        assertEquals(-1, fit[8], 1e-12);
    }

    @Test
    public void coefficientErrorsAndRmseAreTheLeastSquaresStandardErrors() {
        double[] x = {1, 2, 3, 4, 5};
        double[] y = {2.1, 3.9, 6.2, 7.8, 10.1};
        // The expected values are computed by hand for a line through the origin. For these points
        // the sums are Σxx = 55 and Σxy = 110.2, so a ≈ 2.0036.
        double sxx = 0, sxy = 0;
        for (int i = 0; i < x.length; i++) {
            sxx += x[i] * x[i];
            sxy += x[i] * y[i];
        }
        double a = sxy / sxx, ssr = 0;
        for (int i = 0; i < x.length; i++) {
            ssr += (y[i] - a * x[i]) * (y[i] - a * x[i]);
        }
        // One coefficient is fitted, so the squared residuals are divided by n - 1 = 4.
        double rmse = Math.sqrt(ssr / (x.length - 1));
        // The result holds the RMSE at index 1, the coefficient at index 2 and its standard error
        // at index 3.
        double[] r = curveFit.lmcurvefit(x, y, x.length, new double[] {1}, 1, 0,
                EquationType.PROPORTIONAL.ordinal(), false);
        assertEquals(CurveFitError.NO_ERROR.ordinal(), (int) r[0]);
        assertEquals(a, r[2], 1e-9);
        assertEquals(rmse, r[1], 1e-9);
        assertEquals(rmse / Math.sqrt(sxx), r[3], 1e-9);
    }

    @Test
    public void fitsReportTooFewPointsAndBadData() {
        double[] x = {1, 2};
        // A quadratic needs three coefficients, but only two points are given.
        assertEquals(CurveFitError.TOO_FEW_POINTS.ordinal(),
                (int) curveFit.lmcurvefit(x, new double[] {1, 4}, 2, new double[] {1, 1, 1}, 3, 0,
                        EquationType.QUADRATIC.ordinal(), false)[0]);
        assertEquals(CurveFitError.TOO_FEW_POINTS.ordinal(),
                (int) curveFit.linearFit(new double[] {1}, new double[] {1}, 1, true)[0]);
        // All x equal: no line can be fitted.
        assertEquals(CurveFitError.EXCEPTION.ordinal(),
                (int) curveFit.linearFit(new double[] {2, 2, 2}, new double[] {1, 2, 3}, 3, true)[0]);
        // ln of x <= 0 is not a number.
        assertEquals(CurveFitError.EXCEPTION.ordinal(),
                (int) curveFit.lmcurvefit(new double[] {-1, 0, 1}, new double[] {1, 2, 3}, 3,
                        new double[] {1, 1}, 2, 0, EquationType.NATURAL_LOG.ordinal(), false)[0]);
    }

    @Test
    public void statisticsGiveCountMeanDeviationAndExtremes() {
        double[] x = {0.5, 1, 1.5, 2};
        double[] y = {4, 1, 9, 2};
        // The mean of y is 16 / 4 = 4. The squared deviations 0, 9, 25 and 4 sum to 38, which is
        // divided by n - 1 = 3. Indices 3 to 6 hold the minimum y with its x, then the maximum y
        // with its x.
        double[] s = curveFit.statistics(x, y, x.length, false);
        assertEquals(4, s[0], 0);
        assertEquals(4, s[1], 1e-12);
        assertEquals(Math.sqrt(38.0 / 3), s[2], 1e-12);
        assertArrayEquals(new double[] {1, 1, 9, 1.5}, new double[] {s[3], s[4], s[5], s[6]}, 0);
        // Empty input still returns an array, with a count of 0.
        assertEquals(0, curveFit.statistics(new double[0], new double[0], 0, false)[0], 0);
    }

    @Test
    public void getNumCoefficientsCountsPerKind() {
        assertEquals(0, curveFit.getNumCoefficients(EquationType.NONE.ordinal(), 0));
        // A degree-3 polynomial has four coefficients.
        assertEquals(4, curveFit.getNumCoefficients(EquationType.POLYNOMIAL.ordinal(), 3));
        assertEquals(4, curveFit.getNumCoefficients(EquationType.COSINE.ordinal(), 0));
        assertEquals(2, curveFit.getNumCoefficients(EquationType.NTH_INVERSE.ordinal(), 0));
    }

    @Test
    public void customTrigEquationFollowsTheAngleMode() {
        // Passing false as the third argument parses the equation in degrees. customIsRadians then
        // reports false even when true is passed.
        byte[] degrees = curveFit.customParse("Asin(Bx)", "x", false, false);
        assertTrue(curveFit.customIsTrig(degrees, false));
        assertFalse(curveFit.customIsRadians(degrees, true));
        // 2·sin(1·30°) = 1.
        assertEquals(1, curveFit.customEval(30, new double[] {2, 1}, 2, degrees, false), 1e-12);
        byte[] radians = curveFit.customParse("Asin(Bx)", "x", true, false);
        assertTrue(curveFit.customIsRadians(radians, false));
        assertEquals(2 * Math.sin(15), curveFit.customEval(15, new double[] {2, 1}, 2, radians, false), 1e-12);
    }
}
