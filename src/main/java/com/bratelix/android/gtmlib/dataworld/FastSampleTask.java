/*
 * Records one sample on each tick of the accelerometer's fast timer: elapsed seconds go into the
 * time column and offset-corrected x, y and z values into their columns, followed by a
 * columnDataChanged broadcast.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class FastSampleTask implements TickListener {
    final AccelerometerSource source;

    FastSampleTask(AccelerometerSource accelerometerSource) {
        source = accelerometerSource;
    }

    @Override
    public synchronized void onTick() {
        // Skips the tick until every axis has a reading.
        if (source.sensorX == null || source.sensorY == null || source.sensorZ == null) {
            return;
        }

        DataColumn2 baseColumn = DataWorld.getColumn(DataSource.baseGroupId);
        DataColumn2 xColumn = DataWorld.getColumn(AccelerometerSource.xColumnId);
        DataColumn2 yColumn = DataWorld.getColumn(AccelerometerSource.yColumnId);
        DataColumn2 zColumn = DataWorld.getColumn(AccelerometerSource.zColumnId);

        // Also skips the tick until all four columns can be found.
        if (baseColumn == null || xColumn == null || yColumn == null || zColumn == null) {
            return;
        }

        // sampleStartTime is 0 only after startCollection, so the first recorded tick clears the
        // old values and starts the clock.
        if (0 == source.sampleStartTime) {
            source.sampleStartTime = System.currentTimeMillis();
            baseColumn.clear();
            xColumn.clear();
            yColumn.clear();
            zColumn.clear();
        }

        // Example: a tick 1500 ms after the start appends 1.5.
        baseColumn.addValue((System.currentTimeMillis() - source.sampleStartTime) / 1000.);

        xColumn.addValue(Double.valueOf(source.sensorX - source.xOffset));
        xColumn.setLiveValue(Double.valueOf(source.sensorX - source.xOffset));
        yColumn.addValue(Double.valueOf(source.sensorY - source.yOffset));
        yColumn.setLiveValue(Double.valueOf(source.sensorY - source.yOffset));
        zColumn.addValue(Double.valueOf(source.sensorZ - source.zOffset));
        zColumn.setLiveValue(Double.valueOf(source.sensorZ - source.zOffset));

        // Whole seconds since the epoch, despite the variable name.
        long millis = System.currentTimeMillis() / 1000;

        xColumn.setValuesTimestamp(millis);
        xColumn.setCreationTime(millis);
        yColumn.setValuesTimestamp(millis);
        yColumn.setCreationTime(millis);
        zColumn.setValuesTimestamp(millis);
        zColumn.setCreationTime(millis);
        // The old size passed is one less than the x column's valid size after this append.
        source.notifyColumnsChanged(source.columnIds, xColumn.getValidSize() - 1);
    }
}
