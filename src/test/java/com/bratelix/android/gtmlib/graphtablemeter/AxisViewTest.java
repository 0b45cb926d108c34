package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * An axis keeps its range in the graph's saved state and ticks it as AxisTickCalculator decides.
 */
@RunWith(AppTestRunner.class)
public class AxisViewTest {
    @Test
    public void aNewRangeIsSavedAndTicked() {
        AxisView axis = new AxisView(RuntimeEnvironment.getApplication());
        SavedState state = new SavedState();
        axis.setPersistent(state);

        assertTrue(axis.setRange(0, 0.37));
        assertFalse(axis.setRange(0, 0.37));
        assertEquals(0.37, state.max, 0);

        // Range 0.37: major ticks every 0.1 from 0 to 0.4, four minor ticks (0.02 apart) after each.
        assertEquals(5, axis.ticks.majorTicks.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(i * 0.1, (Double) axis.ticks.majorTicks.get(i), 1e-9);
        }
        assertEquals(20, axis.ticks.minorTicks.size());
        assertEquals(0.02, (Double) axis.ticks.minorTicks.get(0), 1e-9);
    }

    @Test
    public void offsetsReportWhetherTheLayoutChanged() {
        AxisView axis = new AxisView(RuntimeEnvironment.getApplication());
        assertTrue(axis.setOffsets(40, 80));
        // null keeps that end as it is
        assertFalse(axis.setOffsets(null, 80));
        assertTrue(axis.setOffsets(null, 20));
    }
}
