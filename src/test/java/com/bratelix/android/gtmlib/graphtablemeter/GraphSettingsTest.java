/*
 * Builds a GraphSettings with a title, draw style, x-axis mode, x bounds, one y column and one
 * GraphHelperSelection trace carrying a sine fit, writes it through a DataOutputStream into a byte
 * buffer, and loads those bytes into a fresh GraphSettings. Every field that was set is then
 * compared with what came back, including the trace's own text, fit type, column names,
 * coefficients and span. readFrom gets only the bytes writeTo produced, so it must consume them in
 * the order they were written.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

/**
 * A graph's settings, with its axes and a selection carrying a fit, survive a save and a load.
 */
@RunWith(AppTestRunner.class)
public class GraphSettingsTest {
    @Test
    public void settingsWithASelectionRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        GraphSettings settings = new GraphSettings();
        settings.title = "Run 1";
        settings.style = DrawMode.POINTS;
        settings.xAxisMode = XAxisMode.X_MODE_ROWNUM;
        settings.xAxis.min = -2;
        settings.xAxis.max = 12.5;
        settings.yAxis.columnIds.add("y1");
        // The constructor's 1 and 4 become the selection's span, which is why getMinValue and
        // getMaxValue are expected to give 1 and 4 after loading.
        GraphHelperSelection selection = new GraphHelperSelection(context, 1, 4);
        selection.setText("note");
        selection.setFitType(EquationType.SIN);
        selection.setColumnNames(Arrays.asList("false"));
        // The last two coefficients are zero, so the check also covers zeros being written and
        // read rather than dropped.
        selection.setCoefficients(new double[] {1.5, 28, 0, 0});
        settings.traces.add(selection);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        settings.writeTo(new DataOutputStream(bytes));
        // A new instance is loaded so that any value read back can only have come from the bytes.
        GraphSettings read = new GraphSettings();
        read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals("Run 1", read.title);
        assertEquals(DrawMode.POINTS, read.style);
        assertEquals(XAxisMode.X_MODE_ROWNUM, read.xAxisMode);
        // A delta of 0 demands an exact match, and the negative minimum checks that the sign is
        // kept.
        assertEquals(-2, read.xAxis.min, 0);
        assertEquals(12.5, read.xAxis.max, 0);
        assertEquals(Arrays.asList("y1"), read.yAxis.columnIds);
        // The cast fails with a ClassCastException unless the loaded trace is again a
        // GraphHelperSelection.
        GraphHelperSelection back = (GraphHelperSelection) read.traces.get(0);
        assertEquals("note", back.getText());
        assertEquals(EquationType.SIN, back.getFitType());
        assertEquals(Arrays.asList("false"), back.getColumnNames());
        assertArrayEquals(new double[] {1.5, 28, 0, 0}, back.getCoefficients(), 0);
        assertEquals(1, back.getMinValue(), 0);
        assertEquals(4, back.getMaxValue(), 0);
    }
}
