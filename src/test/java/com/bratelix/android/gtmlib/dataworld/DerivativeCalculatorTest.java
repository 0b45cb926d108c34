package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;

import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A derived (velocity) column added through DataWorld and recomputed as ColumnCollector does each
 * round holds the slope of its trace against its base column.
 */
@RunWith(AppTestRunner.class)
public class DerivativeCalculatorTest {

    @Test
    public void velocityOfAQuadraticPositionIsTheSlopeAtEachRow() {
        DataWorld.clearAll();
        DataWorld.setSourceType(SensorType.BUILT_IN_SENSORS);
        DataSet set = DataWorld.createDataSet("1", "Run 1", 0);
        DataColumn2 time = DataWorld.addColumnToDataSet("t", "%.2f", "777", "Time", 0, set.getId(), "s", 0L, 0L,
                SensorType.BUILT_IN_SENSORS, "");
        DataColumn2 position = DataWorld.addColumnToDataSet("p", "%.2f", "p", "Position", 1, set.getId(), "m", 0L, 0L,
                SensorType.BUILT_IN_SENSORS, "");
        for (int i = 0; i < 10; i++) {
            time.addValue(Double.valueOf(0.5 * i));
            position.addValue(Double.valueOf(0.25 * i * i));
        }

        DerivativeCalculator velocity = DataWorld.addDerivedColumn("v", "%.2f", "v", "Velocity", 2, set.getId(), "m/s",
                0L, 0L, SensorType.BUILT_IN_SENSORS, "p", time, position);
        velocity.applyBounds(0, position.getValidSize());

        // position = t^2, so the central differences give exactly 2t away from the ends
        for (int i = 3; i <= 6; i++) {
            assertEquals(2 * 0.5 * i, velocity.getNumericValueAt(i), 1e-9);
        }
        assertEquals(10, velocity.getValidSize());
        assertEquals(set.getId(), velocity.getDataSetId());
    }
}
