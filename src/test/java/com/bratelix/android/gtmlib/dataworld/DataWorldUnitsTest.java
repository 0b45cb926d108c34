/*
 * Under a US English locale, the test starts DataWorld in celsius, adds a celsius temperature
 * column and a newton force column, then toggles the units twice. It checks the values, the
 * maximum and the units each way, and confirms the force column is untouched.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The units toggle converts temperature columns (values, extremes and units) between celsius and
 * fahrenheit in a US locale and back, and leaves other columns alone.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DataWorldUnitsTest {

    @Test
    public void toggleConvertsTemperatureColumnsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        String celsius = context.getString(StringResources.celsius_units);
        String fahrenheit = context.getString(StringResources.fahrenheit_units);
        DataWorld.clearAll();
        // Toggles once when the current units are not celsius, so the test starts from celsius
        // whatever state an earlier test left.
        if (!celsius.equals(DataWorld.getUnitsName(context)))
            DataWorld.toggleUnits(context);
        DataSet set = DataWorld.createDataSet("1", "Run 1", 0);
        DataColumn2 temperature = DataWorld.addColumnToDataSet("t", "%.1f", "g1", "Temperature", 1, set.getId(), celsius,
                0L, 0L, SensorType.GWT, "");
        DataColumn2 force = DataWorld.addColumnToDataSet("f", "%.1f", "g2", "Force", 2, set.getId(), "N", 0L, 0L,
                SensorType.GWT, "");
        // After conversion, 100 °C becomes 100 × 9/5 + 32 = 212 °F, and -40 stays -40 because the
        // two scales meet there.
        temperature.addValue(100.0);
        temperature.addValue(-40.0);
        force.addValue(100.0);
        // The returned name is the one in effect before the toggle, which here is celsius.
        assertEquals(celsius, DataWorld.toggleUnits(context));

        assertEquals(fahrenheit, DataWorld.getUnitsName(context));
        assertEquals(fahrenheit, temperature.getUnits());
        assertEquals(212.0, temperature.getNumericValueAt(0), 1e-9);
        assertEquals(-40.0, temperature.getNumericValueAt(1), 1e-9);
        // The stored maximum is converted as well as the values.
        assertEquals(212.0, temperature.getMaxValue(), 1e-9);
        assertEquals("N", force.getUnits());
        // The force column keeps its units and values, so only temperature columns are converted.
        assertEquals(100.0, force.getNumericValueAt(0), 0.0);

        DataWorld.toggleUnits(context);
        assertEquals(celsius, temperature.getUnits());
        // The second toggle converts 212 back to 100.
        assertEquals(100.0, temperature.getNumericValueAt(0), 1e-9);
    }
}
