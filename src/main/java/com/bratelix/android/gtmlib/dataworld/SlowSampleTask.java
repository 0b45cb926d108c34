package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class SlowSampleTask implements TickListener {
    final AccelerometerSource source;

    SlowSampleTask(AccelerometerSource accelerometerSource) {
        source = accelerometerSource;
    }

    @Override
    public synchronized void onTick() {
        if (source.sensorX == null || source.sensorY == null || source.sensorZ == null) {
            return;
        }

        // During time-based collection the fast task sets the live values, so this tick skips;
        // in event mode the fast task doesn't run, so this tick keeps the live values current.
        if (source.collecting && !DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
            return;
        }

        DataColumn2 xColumn = DataWorld.getColumn(AccelerometerSource.xColumnId);
        DataColumn2 yColumn = DataWorld.getColumn(AccelerometerSource.yColumnId);
        DataColumn2 zColumn = DataWorld.getColumn(AccelerometerSource.zColumnId);

        if (xColumn == null || yColumn == null || zColumn == null) {
            return;
        }

        // The subtraction here is done in double, while the fast task subtracts in float.
        xColumn.setLiveValue(Double.valueOf((double) source.sensorX - source.xOffset));
        yColumn.setLiveValue(Double.valueOf((double) source.sensorY - source.yOffset));
        zColumn.setLiveValue(Double.valueOf((double) source.sensorZ - source.zOffset));
        long millis = System.currentTimeMillis() / 1000;
        xColumn.setCreationTime(millis);
        yColumn.setCreationTime(millis);
        zColumn.setCreationTime(millis);
        // The first call also sends the collection-started broadcast, since this source requires a
        // live readout.
        source.notifyLiveReadout(null);
    }
}
