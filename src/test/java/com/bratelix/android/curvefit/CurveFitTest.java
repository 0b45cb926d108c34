package com.bratelix.android.curvefit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The native library behind CurveFit, called the way the fit classes call it: points made from
 * known curves must give those curves back.
 */
public class CurveFitTest {
    private final CurveFit curveFit = new CurveFit();

    @Test
    public void linearFitGivesSlopeInterceptAndCorrelation() {
        double[] x = {0, 1, 2, 3, 4};
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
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
    public void quadraticFitFromDefaultSeedsFindsTheCurve() {
        double[] x = new double[20];
        double[] y = new double[20];
        for (int i = 0; i < x.length; i++) {
            x[i] = i * 0.25 - 2;
            y[i] = 3 * x[i] * x[i] - 2 * x[i] + 0.5;
        }
        double[] r = curveFit.lmcurvefit(x, y, x.length, new double[] {1, 1, 1}, 3, 0,
                EquationType.QUADRATIC.ordinal(), false);
        assertEquals(2 + 2 * 3, r.length);
        assertEquals(CurveFitError.NO_ERROR.ordinal(), (int) r[0]);
        assertArrayEquals(new double[] {3, -2, 0.5}, new double[] {r[2], r[3], r[4]}, 1e-9);
        assertEquals(0, r[1], 1e-9);
        assertEquals(y[7], curveFit.quadraticEval(x[7], r[2], r[3], r[4]), 1e-9);
    }

    @Test
    public void sineFitTakesDegreesWhenTheParameterIsZero() {
        double[] x = new double[36];
        double[] y = new double[36];
        for (int i = 0; i < x.length; i++) {
            x[i] = i * 0.5;
            y[i] = 2 * Math.sin(Math.toRadians(30 * x[i] + 10)) + 0.7;
        }
        double[] r = curveFit.lmcurvefit(x, y, x.length, new double[] {1.5, 28, 0, 0}, 4, 0,
                EquationType.SIN.ordinal(), false);
        assertEquals(CurveFitError.NO_ERROR.ordinal(), (int) r[0]);
        assertArrayEquals(new double[] {2, 30, 10, 0.7}, new double[] {r[2], r[3], r[4], r[5]}, 1e-7);
        assertEquals(y[5], curveFit.sineEval(x[5], r[2], r[3], r[4], r[5], 0), 1e-9);
        assertEquals(2 * Math.sin(30 * 2.5 + 10) + 0.7,
                curveFit.sineEval(2.5, 2, 30, 10, 0.7, 1), 1e-12);
    }

    @Test
    public void coefficientErrorsAndRmseAreTheLeastSquaresStandardErrors() {
        double[] x = {1, 2, 3, 4, 5};
        double[] y = {2.1, 3.9, 6.2, 7.8, 10.1};
        double sxx = 0, sxy = 0;
        for (int i = 0; i < x.length; i++) {
            sxx += x[i] * x[i];
            sxy += x[i] * y[i];
        }
        double a = sxy / sxx, ssr = 0;
        for (int i = 0; i < x.length; i++) {
            ssr += (y[i] - a * x[i]) * (y[i] - a * x[i]);
        }
        double rmse = Math.sqrt(ssr / (x.length - 1));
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
        double[] s = curveFit.statistics(x, y, x.length, false);
        assertEquals(4, s[0], 0);
        assertEquals(4, s[1], 1e-12);
        assertEquals(Math.sqrt(38.0 / 3), s[2], 1e-12);
        assertArrayEquals(new double[] {1, 1, 9, 1.5}, new double[] {s[3], s[4], s[5], s[6]}, 0);
        assertEquals(0, curveFit.statistics(new double[0], new double[0], 0, false)[0], 0);
    }

    @Test
    public void getNumCoefficientsCountsPerKind() {
        assertEquals(0, curveFit.getNumCoefficients(EquationType.NONE.ordinal(), 0));
        assertEquals(4, curveFit.getNumCoefficients(EquationType.POLYNOMIAL.ordinal(), 3));
        assertEquals(4, curveFit.getNumCoefficients(EquationType.COSINE.ordinal(), 0));
        assertEquals(2, curveFit.getNumCoefficients(EquationType.NTH_INVERSE.ordinal(), 0));
    }

    @Test
    public void badCustomEquationsReportTheirErrorAndPosition() {
        assertArrayEquals(new int[] {CurveFitParseError.PARSE.ordinal(), 4},
                curveFit.customGetStatus("A*x+", "x", true));
        assertArrayEquals(new int[] {CurveFitParseError.PARSE.ordinal(), 3},
                curveFit.customGetStatus("A*x)^2", "x", true));
        assertEquals(CurveFitParseError.PARSE.ordinal(), curveFit.customGetStatus("", "x", true)[0]);
        assertArrayEquals(new int[] {CurveFitParseError.PARSE.ordinal(), 1},
                curveFit.customGetStatus("A$x", "x", true));
        assertEquals(CurveFitParseError.MISSING_X.ordinal(),
                curveFit.customGetStatus("A+B", "x", true)[0]);
        assertEquals(CurveFitParseError.MISSING_COEFFICIENT.ordinal(),
                curveFit.customGetStatus("2*x^2", "x", true)[0]);
        assertNull(curveFit.customParse("A*x+", "x", true, true));
    }

    @Test
    public void customEquationParsesAndFits() {
        String equation = "A*exp(-k*x) + C";
        assertEquals(CurveFitParseError.NO_ERROR.ordinal(), curveFit.customGetStatus(equation, "x", true)[0]);
        byte[] compiled = curveFit.customParse(equation, "x", true, true);
        assertEquals(3, curveFit.customGetNumCoefficients(compiled, true));
        assertEquals("A", curveFit.customGetCoefficientName(compiled, 0, "x", true));
        assertEquals("C", curveFit.customGetCoefficientName(compiled, 1, "x", true));
        assertEquals("k", curveFit.customGetCoefficientName(compiled, 2, "x", true));
        assertEquals("A*exp(-k*x) + C", curveFit.customGetPrettyEquation(compiled, "x", false, true));
        assertFalse(curveFit.customIsTrig(compiled, false));

        double[] x = new double[25];
        double[] y = new double[25];
        for (int i = 0; i < x.length; i++) {
            x[i] = i * 0.2;
            y[i] = 5 * Math.exp(-0.7 * x[i]) + 2;
        }
        double[] r = curveFit.customFit(x, y, x.length, new double[] {1, 1, 1}, 3, compiled, false);
        assertEquals(CurveFitError.NO_ERROR.ordinal(), (int) r[0]);
        assertArrayEquals(new double[] {5, 2, 0.7}, new double[] {r[2], r[3], r[4]}, 1e-8);
        assertEquals(y[3], curveFit.customEval(x[3], new double[] {r[2], r[3], r[4]}, 3, compiled, true), 1e-9);
    }

    @Test
    public void customTrigEquationFollowsTheAngleMode() {
        byte[] degrees = curveFit.customParse("Asin(Bx)", "x", false, false);
        assertTrue(curveFit.customIsTrig(degrees, false));
        assertFalse(curveFit.customIsRadians(degrees, true));
        assertEquals(1, curveFit.customEval(30, new double[] {2, 1}, 2, degrees, false), 1e-12);
        byte[] radians = curveFit.customParse("Asin(Bx)", "x", true, false);
        assertTrue(curveFit.customIsRadians(radians, false));
        assertEquals(2 * Math.sin(15), curveFit.customEval(15, new double[] {2, 1}, 2, radians, false), 1e-12);
    }
}
