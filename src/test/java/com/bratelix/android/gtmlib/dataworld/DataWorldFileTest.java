/*
 * Builds data sets directly through DataWorld, saves them under the app's data-model directory,
 * clears DataWorld, loads the same file back and compares what returns. The first test covers
 * modes, source type, set name, typed text, gaps and trace colours. The second test covers a cell
 * cleared through the table.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The saved-experiment file: DataWorld.saveFile then loadFile, as SaveFileTask and FileLoadTask
 * call them, brings back modes, data sets, numeric and typed (manual) values and gaps, and the
 * columns are coloured again.
 */
@RunWith(AppTestRunner.class)
public class DataWorldFileTest {

    @Test
    public void savedExperimentLoadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        String dir = SensorUtils.getDataModelDir(context);
        DataWorld.clearAll();
        DataWorld.setSourceType(SensorType.MANUAL);
        DataWorld.setDataMode(CollectionMode.MODE_EVENT);
        DataWorld.setUnitMode(ProbeMode.MODE_EWE);
        DataWorld.setFileName(null);

        DataSet set = DataWorld.createDataSet("7", "Run 1", 0);
        DataColumn2 time = DataWorld.addColumnToDataSet("t", "%.1f", "777", "Time", 0, set.getId(), "s", 0L, 1000L,
                SensorType.BUILT_IN_SENSORS, "");
        // The null is a gap and must load back as null at index 1 without shifting the 1.5 to
        // index 1.
        time.setValues(new ArrayList<Double>(Arrays.asList(0.5, null, 1.5)));
        DataColumn2 notes = DataWorld.addColumnToDataSet("n", "%.2f", "g2", "Mass", 1, set.getId(), "kg", 0L, 1000L,
                SensorType.MANUAL, "");
        // Typed text is kept as given: "2.50" must come back as "2.50", not reformatted to 2.5,
        // and the non-numeric "heavy" is kept as text.
        notes.setText(context, 0, "2.50", false);
        notes.setText(context, 1, "heavy", false);

        DataWorld.saveFile(context, dir, "roundtrip.ga", null);
        DataWorld.clearAll();
        // These values differ from the saved ones, so the assertions below prove that the modes
        // were read from the file.
        DataWorld.setDataMode(CollectionMode.MODE_TIME);
        DataWorld.setUnitMode(ProbeMode.MODE_UNDEF);
        DataWorld.loadFile(context, dir, "roundtrip.ga", null);

        assertEquals(CollectionMode.MODE_EVENT, DataWorld.getDataMode());
        assertEquals(ProbeMode.MODE_EWE, DataWorld.getUnitMode());
        assertEquals(SensorType.MANUAL, DataWorld.getSourceType());
        DataSet loaded = DataWorld.findDataSet("7");
        assertNotNull(loaded);
        assertEquals("Run 1", loaded.getName());
        // Both the numeric column and the typed column belong to the reloaded set.
        assertEquals(2, loaded.copyColumnIds().size());

        DataColumn2 t = DataWorld.getColumn("t");
        assertEquals("Time", t.getColumnName());
        assertEquals("s", t.getUnits());
        assertEquals(3, t.getCount(true));
        assertEquals(0.5, t.getNumericValueAt(0), 0.0);
        assertNull(t.getValueAt(1));
        assertEquals(1.5, t.getNumericValueAt(2), 0.0);

        DataColumn2 n = DataWorld.getColumn("n");
        assertEquals(SensorType.MANUAL, n.getSourceType());
        assertEquals("2.50", n.getValueAt(0));
        assertEquals("heavy", n.getValueAt(1));
        // loaded columns get their trace colours back (0 is transparent)
        assertNotEquals(0, t.getColor());
        assertNotEquals(0, n.getColor());
    }

    @Test
    public void clearedSensorCellIsSavedAsAGap() {
        Context context = RuntimeEnvironment.getApplication();
        String dir = SensorUtils.getDataModelDir(context);
        DataWorld.clearAll();
        DataWorld.setSourceType(SensorType.BUILT_IN_SENSORS);
        DataSet set = DataWorld.createDataSet("8", "Run 1", 0);
        DataColumn2 force = DataWorld.addColumnToDataSet("f", "%.1f", "g1", "Force", 0, set.getId(), "N", 0L, 1000L,
                SensorType.BUILT_IN_SENSORS, "");
        // Three numeric values are set, and the middle one is then cleared before saving.
        force.setValues(new ArrayList<Double>(Arrays.asList(0.5, 1.0, 1.5)));
        // the table stores a cleared cell as ""
        force.setText(context, 1, "", false);

        DataWorld.saveFile(context, dir, "cleared.ga", null);
        DataWorld.clearAll();
        DataWorld.loadFile(context, dir, "cleared.ga", null);

        DataColumn2 f = DataWorld.getColumn("f");
        // The count stays at 3, so the cleared cell is kept as a gap in place and its row is not
        // removed.
        assertEquals(3, f.getCount(true));
        assertEquals(0.5, f.getNumericValueAt(0), 0.0);
        assertNull(f.getValueAt(1));
        assertEquals(1.5, f.getNumericValueAt(2), 0.0);
    }
}
