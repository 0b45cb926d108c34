/*
 * Feeds the device accelerometer into the data world as a time column plus x, y and z columns.
 * onSensorChanged stores the latest raw reading in sensorX, sensorY and sensorZ, and two repeating
 * timers read those fields: FastSampleTask appends offset-corrected samples while time-based
 * collection runs, and SlowSampleTask otherwise refreshes only the live values. resetBoundsIf,
 * also reached through setSensor, builds a new data set, graph and meters, while attachSource
 * reconnects to the columns of the active data set. The column ids are static and
 * DataSetAddedReceiver re-points them when a data set is added.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorUtils;

import java.util.ArrayList;

public class AccelerometerSource extends DataSource implements SensorEventListener {

    /**
     * Replaced with a fresh random id on each resetBoundsIf call, so each data set built there
     * gets its own id; static, so all instances share it.
     */
    private static String dataSetId = SensorUtils.randomId();

    /**
     * These start as the group ids "101", "102" and "103" and are replaced by attachSource and
     * DataSetAddedReceiver with the unique ids of real columns; being static, every instance and
     * both sample tasks read the same values.
     */
    public static String xColumnId = "101";
    public static String yColumnId = "102";
    public static String zColumnId = "103";
    /**
     * Latest raw reading per axis, null until the first sensor event; both sample tasks skip their
     * tick while any of them is null.
     */
    Float sensorX;
    Float sensorY;
    Float sensorZ;
    /**
     * Kept in time, x, y, z order; FastSampleTask sends this list with each columnDataChanged
     * broadcast, and attachSource, resetBoundsIf and DataSetAddedReceiver rebuild it.
     */
    final ArrayList columnIds = new ArrayList();

    /**
     * Subtracted from each raw reading before it is stored; set by onDataReady and zeroed by
     * stopListening. Example: after zeroing at a raw z of 9.81, a raw z of 9.81 is stored as 0.0.
     */
    Float xOffset = 0.0f;
    Float yOffset = 0.0f;
    Float zOffset = 0.0f;

    private final BroadcastReceiver dataSetAddedReceiver = new DataSetAddedReceiver(this);
    /**
     * The fast timer is built with 100 and the slow one with 500; both are created stopped and get
     * their tasks from startFastSampling and startSlowSampling.
     */
    private final RepeatingTimer fastTimer = new RepeatingTimer(100, false);
    private final RepeatingTimer slowTimer = new RepeatingTimer(500, false);

    public AccelerometerSource(Context context) {
        super(context);
    }

    // Use the current reading as the zero point.
    @Override
    public void onDataReady() {
        // If no sensor event has arrived yet, these copy null.
        xOffset = sensorX;
        yOffset = sensorY;
        zOffset = sensorZ;

        // The value getValue reports goes back to 0.0 along with the new zero point.
        cachedValue = 0.0;
    }


    /**
     * Ignores the listener and, through resetBoundsIf with the flag set, builds a whole new data
     * set, graph and meter set rather than only storing the sensor.
     */
    @Override
    public void setSensor(Sensor2 sensor, DdsRecord listener) {
        resetBoundsIf(sensor, true);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean requiresLiveReadout() {
        return true;
    }

    /**
     * Only installs a new FastSampleTask as the timer's listener; the timer itself starts in
     * startCollection.
     */
    private void startFastSampling() {
        fastTimer.setListener(new FastSampleTask(this));
    }

    /**
     * Only installs a SlowSampleTask; the timer is started by attachSource, resetBoundsIf and
     * stopCollection.
     */
    private void startSlowSampling() {
        slowTimer.setListener(new SlowSampleTask(this));
    }

    @Override
    public void attachSource(Sensor2 sensor, DataSource parentSource) {

        LogSettings.log(LogCategory.Reconnect, null, "REconnecting BIS");
        // Has to run before notifySetupComplete at the end, which reads the sensor's device
        // through getSensor().
        super.attachSource(sensor, parentSource);

        // Writes the static bounds shared with every DataSource, giving an x range of 0 to 10 here
        // against 0 to 30 in resetBoundsIf.
        boundLeft = 0.0;
        boundRight = 10.0;
        boundBottom = -20.0;
        boundTop = 20.0;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // SENSOR_DELAY_GAME sets the event rate; events arrive in onSensorChanged, which only
        // stores the values for the timers to read.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

        startFastSampling();
        startSlowSampling();

        // Unlike resetBoundsIf, no data set is created here: the axis columns are looked up in the
        // active data set by the names "101" to "103", and the time column is taken from its
        // display column.
        DataSet dataSet = DataWorld.getActiveDataSet();

        columnIds.clear();

        LogSettings.log(LogCategory.BleedingEdge, null, "BASE GROUP ID IN RECON 777");
        baseGroupId = dataSet.getDisplayColumn(context).getUniqueId();
        xColumnId = dataSet.findColumnByName("101").getUniqueId();
        yColumnId = dataSet.findColumnByName("102").getUniqueId();
        zColumnId = dataSet.findColumnByName("103").getUniqueId();

        columnIds.add(baseGroupId);
        columnIds.add(xColumnId);
        columnIds.add(yColumnId);
        columnIds.add(zColumnId);

        // Only the slow timer starts here, so the source shows live values without recording until
        // startCollection starts the fast timer.
        slowTimer.start();
        LocalBroadcastManager.getInstance(context).registerReceiver(dataSetAddedReceiver, new IntentFilter("DataSetAdded"));

        notifySetupComplete();
    }

    @Override
    public void resetBoundsIf(Sensor2 sensor, boolean forceTempco) {

        // The superclass stores the sensor and, with the flag set, writes the default bounds and
        // reset values; the bounds are then overwritten with the accelerometer range, x 0 to 30
        // and y -20 to 20, while the reset values stay at -5 to 45.
        super.resetBoundsIf(sensor, forceTempco);

        boundLeft = 0.0;
        boundRight = 30.0;
        boundBottom = -20.0;
        boundTop = 20.0;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);

        startFastSampling();
        startSlowSampling();

        dataSetId = SensorUtils.randomId();

        // Example: with three existing data sets this is 2, so the new set is named with suffix 3
        // and receives 2 as its last argument; with none or one it is 0 and the suffix is 1.
        int numDataSets = getLastColumnIndex();


        // Always make a new dataset, numbered after the existing ones.
        DataSet dataSet = DataWorld.createDataSet(dataSetId, context.getString(StringResources.data_set_name) + " " + (numDataSets + 1), numDataSets);

        // Event mode changes the time column's name and sensor type and switches the graph from
        // lines to points.
        boolean eventMode = DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);

        String timeName = eventMode ? context.getString(StringResources.event) : context.getString(StringResources.time);

        String units = context.getString(StringResources.time_units);

        // The third argument, "777", is the group id that DataSetAddedReceiver matches to find
        // this time column again; index 0 puts it before the three axis columns at indexes 1 to 3.
        DataWorld.addColumnToDataSet(baseGroupId, "%.2f", "777", timeName, 0, dataSet.getId(),
                units, 0, System.currentTimeMillis()/1000, eventMode ? com.bratelix.android.sensor.SensorType.EVENT :
                        com.bratelix.android.sensor.SensorType.BUILT_IN_SENSORS, "");


        String column1Name = context.getString(StringResources.x_acceleration);
        String units1 = context.getString(StringResources.acceleration_units);


        DataWorld.addColumnToDataSet(xColumnId, "%.2f", "101", column1Name, 1,
                dataSet.getId(), units1, 0, System.currentTimeMillis()/1000, com.bratelix.android.sensor.SensorType.BUILT_IN_SENSORS, "");


        String column2Name = context.getString(StringResources.y_acceleration);
        DataWorld.addColumnToDataSet(yColumnId, "%.2f", "102", column2Name, 2,
                dataSet.getId(), units1, 0, System.currentTimeMillis()/1000, com.bratelix.android.sensor.SensorType.BUILT_IN_SENSORS, "");

        String column3Name = context.getString(StringResources.z_acceleration);
        DataWorld.addColumnToDataSet(zColumnId, "%.2f", "103", column3Name, 3,
                dataSet.getId(), units1, 0, System.currentTimeMillis()/1000, com.bratelix.android.sensor.SensorType.BUILT_IN_SENSORS, "");

        DataWorld.colorColumns(context);

        int tempcoIndex = 0;
        GraphSettings graphSettings = new GraphSettings();
        graphSettings.xLabel = "bis_graph";
        graphSettings.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
        graphSettings.xAxis.columnIds = new ArrayList();
        graphSettings.xAxis.columnIds.add(baseGroupId);
        graphSettings.yAxis.columnIds = new ArrayList();
        graphSettings.yAxis.columnIds.add(xColumnId);
        graphSettings.yAxis.columnIds.add(yColumnId);
        graphSettings.yAxis.columnIds.add(zColumnId);

        // getBounds puts boundTop into the RectF's top and boundBottom into its bottom, so bottom
        // is the y minimum, here giving a y axis of -20 to 20.
        RectF bounds = getBounds();

        graphSettings.xAxis.min = bounds.left;
        graphSettings.xAxis.max = bounds.right;
        graphSettings.yAxis.min = bounds.bottom;
        graphSettings.yAxis.max = bounds.top;

        // Graph slot 0 gets time on its x axis and the three acceleration columns on its y axis.
        DataWorld.setGraph(tempcoIndex, graphSettings);

        DataWorld.addMeter(xColumnId);
        DataWorld.addMeter(yColumnId);
        DataWorld.addMeter(zColumnId);

        // Rebuilt in the time, x, y, z order that FastSampleTask broadcasts.
        columnIds.clear();
        columnIds.add(baseGroupId);
        columnIds.add(xColumnId);
        columnIds.add(yColumnId);
        columnIds.add(zColumnId);

        slowTimer.start();
        // Unregistering first keeps a repeated call from leaving the receiver registered twice
        // with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dataSetAddedReceiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
    }


    /**
     * The superclass unregisters the collection-mode receiver and clears cachedValue; this adds
     * zeroing the offsets, stopping both timers and removing the sensor listener and the data-set
     * receiver. Only attachSource or resetBoundsIf register the sensor listener again.
     */
    @Override
    public void stopListening(boolean resetCache) {
        super.stopListening(resetCache);

        zOffset = xOffset = yOffset = 0.0f;

        fastTimer.stop();
        slowTimer.stop();
        ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dataSetAddedReceiver);
    }

    @Override
    public void startCollection() {

        // The guard keeps a second start from touching the timers; super.startCollection sets
        // sampleStartTime to 0, which makes the first fast tick clear the columns.
        if (!collecting) {
            super.startCollection();

            // In event mode the timers are left alone: the slow task keeps the live values that
            // Keep records.
            if (!DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                // Swapping timers hands live-value updates to the fast task, which also records
                // each sample.
                fastTimer.start();
                slowTimer.stop();
            }
        }


    }

    @Override
    public void stopCollection() {

        if (collecting) {

            super.stopCollection();
            // Reverses startCollection: recording stops and the slow timer resumes the live
            // updates.
            if (!DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                fastTimer.stop();
                slowTimer.start();
            }
        }

    }

    @Override
    public boolean isCollecting() {
        return collecting;
    }

    @Override
    public void onCollectionFinished() {
        super.onCollectionFinished();
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Per the Android sensor API, values 0 to 2 of an accelerometer event are the x, y and z
        // acceleration in m/s². These fields are written by the sensor callback and read by the
        // timer tasks.
        sensorX = sensorEvent.values[0];
        sensorY = sensorEvent.values[1];
        sensorZ = sensorEvent.values[2];
    }


}
