/*
 * Checks CustomCurve's handling of a user equation, given as a list of the equation text and a
 * degrees flag. getEquationError returns a formatted resource message for each kind of bad
 * equation and "" for a good one. A compiled equation also yields sorted coefficient names, a
 * rewritten subtitle and a unit label chosen from the flag.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * A user's own equation, as the curve-fit dialog checks it and the selection shows it.
 */
@RunWith(AppTestRunner.class)
public class CustomCurveTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void badEquationsReportTheirErrorAndWhereParsingStopped() {
        CustomCurve curve = new CustomCurve(context, Arrays.asList("A*x", "true"));
        // The parse message carries the text read before parsing stopped. "A*x)+B" stops at the
        // stray ")", leaving "A*x", while "A*x+" is reported whole.
        assertEquals(context.getString(R.string.graph_fit_custom_error_parse, "A*x"),
                curve.getEquationError(context, "A*x)+B"));
        assertEquals(context.getString(R.string.graph_fit_custom_error_parse, "A*x+"),
                curve.getEquationError(context, "A*x+"));
        // An equation with no x, or with no coefficient letter as in "2*x", gets its own message
        // instead of the parse message.
        assertEquals(context.getString(R.string.graph_fit_custom_error_missing_x),
                curve.getEquationError(context, "A+B"));
        assertEquals(context.getString(R.string.graph_fit_custom_error_missing_coefficient),
                curve.getEquationError(context, "2*x"));
        assertEquals("", curve.getEquationError(context, "A*x^2 + B"));
        assertFalse(curve.isValid("A*x)", 0));
    }

    @Test
    public void coefficientsAndSubtitleComeFromTheCompiledEquation() {
        CustomCurve curve = new CustomCurve(context, Arrays.asList("k*sin(Bx)+A", "false"));
        // "Bx" is split into B and x, and the names come back sorted as A, B, k.
        assertArrayEquals(new String[] {"A", "B", "k"}, curve.coefficientNames);
        assertEquals(context.getString(R.string.graph_fit_custom_subtitle, "k*sin(B*x) + A"),
                curve.getSubtitle(context, EquationType.CUSTOM));
        // The "false" flag selects the degrees label, the same setting the sine fit reads as
        // degrees.
        assertEquals(context.getString(R.string.graph_fit_degrees_lower),
                curve.getUnitLabel(context, Arrays.asList("k*sin(Bx)+A", "false")));
    }
}
