/*
 * Checks manual entry against the static DataWorld store. Clearing it and creating the manual data
 * set gives columns "101" and "102". Text typed into their rows becomes numeric values. A column
 * added afterwards joins set "100" as its third column. The order clearAll, then
 * createManualDataSet, then typing is what the ids, counts and positions below rely on.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Manual entry: the manual source's data set takes typed rows, and a column added from the table
 * lands in that set after the existing ones with a name of its own.
 */
@RunWith(AppTestRunner.class)
public class ManualSensorTest {

    @Test
    public void typedRowsAndAnAddedColumnGoToTheManualSet() {
        Context context = RuntimeEnvironment.getApplication();
        // DataWorld is global state, so leftovers from other tests would change the set's column
        // count and the new column's position.
        DataWorld.clearAll();
        ManualSensor.createManualDataSet(context);

        DataColumn2 x = DataWorld.getColumn("101");
        DataColumn2 y = DataWorld.getColumn("102");
        // Rows are filled in order, row 0 then row 1. After this, column y holds two typed cells.
        x.setText(context, 0, "1", false);
        y.setText(context, 0, "4.5", false);
        x.setText(context, 1, "2", false);
        y.setText(context, 1, "9", false);
        // Two typed rows give two valid values. "4.5" reads back as 4.5 and "9" as 9.0, compared
        // exactly with a delta of 0.
        assertEquals(2, y.getValidSize());
        assertEquals(4.5, y.getNumericValueAt(0), 0.0);
        assertEquals(9.0, y.getNumericValueAt(1), 0.0);

        // Set "100" already holds 101 and 102, so the new column becomes its third, at zero-based
        // position 2.
        DataColumn2 added = DataWorld.addManualColumn(context, null);
        DataSet set = DataWorld.findDataSet("100");
        assertEquals(3, set.copyColumnIds().size());
        assertEquals("100", added.getDataSetId());
        assertEquals(SensorType.MANUAL, added.getSourceType());
        assertEquals(2, added.getPosition());
        // The generated name differs from x's name but begins with the localized "column" string,
        // which the prefix check compares exactly.
        assertNotEquals(x.getColumnName(), added.getColumnName());
        assertEquals(context.getString(StringResources.column), added.getColumnName().substring(0, context.getString(StringResources.column).length()));
    }
}
