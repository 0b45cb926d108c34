/*
 * Checks that the accelerometer source, fed Robolectric sensor events and sampled by a
 * FastSampleTask, appends one row per tick to a shared time column and to x, y and z columns in
 * one data set. The first event becomes the zero when onDataReady runs, and each later tick stores
 * the newest event minus that zero.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.Sensor;

import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Built-in sensor: the accelerometer source builds its time/x/y/z set; each fast tick appends the
 * latest reading less the zero taken with onDataReady (the "zero sensors" action).
 */
@RunWith(AppTestRunner.class)
public class AccelerometerSourceTest {

    @Test
    public void ticksAppendReadingsLessTheZero() {
        Context context = RuntimeEnvironment.getApplication();
        // DataWorld is static and shared across tests, so it is cleared before the mode is set and
        // the source is built.
        DataWorld.clearAll();
        DataWorld.setDataMode(CollectionMode.MODE_TIME);
        AccelerometerSource source = new AccelerometerSource(context);
        // Passing true builds the time, x, y and z columns, which must exist before the first tick
        // appends to them.
        source.resetBoundsIf(new Sensor2(context, SensorType.BUILT_IN_SENSORS), true);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        FastSampleTask tick = new FastSampleTask(source);

        source.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, -0.25f, 9.75f}).build());
        // Taken after the first event, so the zero is (0.5, -0.25, 9.75) and the first tick stores
        // 0 on every axis.
        source.onDataReady();
        tick.onTick();
        // The second tick stores 1.5 - 0.5 = 1.0, 0.75 - (-0.25) = 1.0 and 9.75 - 9.75 = 0.0.
        source.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, 0.75f, 9.75f}).build());
        tick.onTick();

        DataColumn2 x = DataWorld.getColumn(AccelerometerSource.xColumnId);
        DataColumn2 y = DataWorld.getColumn(AccelerometerSource.yColumnId);
        DataColumn2 z = DataWorld.getColumn(AccelerometerSource.zColumnId);
        DataColumn2 time = DataWorld.getColumn(DataSource.baseGroupId);
        assertEquals(2, time.getValidSize());
        assertEquals(0.0, x.getNumericValueAt(0), 0.0);
        assertEquals(1.0, x.getNumericValueAt(1), 1e-6);
        assertEquals(1.0, y.getNumericValueAt(1), 1e-6);
        assertEquals(0.0, z.getNumericValueAt(1), 1e-6);
        assertEquals(1.0, x.getLiveValue(), 1e-6);
        assertEquals(x.getDataSetId(), time.getDataSetId());
        source.stopListening(true);
    }
}
