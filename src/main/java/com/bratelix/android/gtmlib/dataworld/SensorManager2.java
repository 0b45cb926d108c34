/*
 * Connects to a Bluetooth sensor device over an RFCOMM socket, listens for local broadcasts about
 * the device, and turns each sensor channel into data columns, derived velocity and acceleration
 * columns, and up to three graph layouts in DataWorld. The shared state is sensorConfigs, a map
 * from column position to SensorColumn2 entries. reconcileSensors, resetBoundsIf, reconcileConfig
 * and createDataSetAndGraphs fill that map, and onDataReady, getProperties and the
 * SensorHandlerThread callback read it. onConfig must supply the callback before most methods run,
 * because they call it directly. A typical order is attachSource or onSensorAttached to connect,
 * setSensor or resetBoundsIf to build columns, startCollection and stopCollection around a run,
 * and stopListening to unregister the receivers.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ble.SocketConnectTask;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A DataSource that owns one sensor device connection. Its running, ready and attached flags
 * decide whether to reconnect, whether it reports itself available, and whether live readout is
 * needed. Column and graph construction goes through the DataWorld static model, and the device
 * work goes through the SensorHandlerThread callback.
 */
public class SensorManager2 extends DataSource {
    /**
     * Looked up from the system BluetoothManager each time connect begins a new attempt, that is,
     * whenever running is false.
     */
    BluetoothAdapter bluetoothAdapter;
    /**
     * Created by connect and replaced by onSocketConnected with the socket carried by the
     * connected event; getSocket hands out whichever was set last.
     */
    BluetoothSocket socket;
    /**
     * Set to true by attachSource once the base class has taken the new sensor and data source.
     */
    boolean attached;
    /**
     * Reported by isAvailable. It is set from the sensor's isConfigured state in reconcileSensors
     * and resetBoundsIf, or from whether any channel ids exist when refreshing, and stopListening
     * clears it.
     */
    boolean ready;
    /**
     * Gates connect: while this is true, no new socket attempt is made. setSensor and setKeepAlive
     * set it; attachSource, restart and shutDown clear it; requiresLiveReadout reports it.
     */
    boolean running = false;
    /**
     * Polls the background connect task through the SocketConnectCheck listener that connect
     * installs before starting it. The constructor arguments are passed to RepeatingTimer as they
     * stand.
     */
    final RepeatingTimer connectTimer = new RepeatingTimer(300L, false);

    /**
     * Registered by registerReceivers for the "bluetoothSocketConnected" action and unregistered
     * by stopListening.
     */
    private final BroadcastReceiver socketConnectedReceiver = new BluetoothStateReceiver(this);

    /**
     * Shown after channels that matched no existing column were added as new columns, in both the
     * reconnect path (reconcileSensors) and the hot-swap path (reconcileConfig).
     */
    private void showNotAssociatedToast() {
        Toast.makeText(context, context.getString(StringResources.sensors_not_associated_with_this_experiment),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Registered for the "NGIO_SENSOR_FOUND" action.
     */
    private final BroadcastReceiver sensorFoundReceiver = new NgioSensorsReceiver(this);
    /**
     * Registered for the "NGIO_DEVICE_OPENED" action.
     */
    private final BroadcastReceiver deviceOpenedReceiver = new ReadyReceiver(this);

    /**
     * Receives channel maps, derived column lists and device commands. Only onConfig sets it and
     * getConfig returns it. It stays null until onConfig runs, so reconcileSensors, resetBoundsIf,
     * onDataReady, startCollection and the other methods that call it must not run before then.
     */
    SensorHandlerThread callback = null;

    /**
     * Field initializers, including the receivers declared at the bottom of the class, run after
     * super(context) and before this body, so every receiver exists when registerReceivers is
     * called. dataSetAddedReceiver is left out of that registration; resetBoundsIf registers it
     * later.
     */
    public SensorManager2(Context context) {
        super(context);
        LogSettings.log(LogCategory.Reconnect, null, "registering bt receiver in SrcMan " + this);
        registerReceivers();
    }

    /**
     * brokenConnectionReceiver is registered twice, once for "NGIO_BROKEN_CONNECTION" and once for
     * "NGIO_DEVICE_CLOSED", so both events reach the same handler. resetBounds calls this again
     * after stopListening has unregistered everything.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(brokenConnectionReceiver,
                new IntentFilter("NGIO_BROKEN_CONNECTION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceOpenedReceiver,
                new IntentFilter("NGIO_DEVICE_OPENED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(brokenConnectionReceiver,
                new IntentFilter("NGIO_DEVICE_CLOSED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(socketConnectedReceiver,
                new IntentFilter("bluetoothSocketConnected"));
        LocalBroadcastManager.getInstance(context).registerReceiver(sensorFoundReceiver,
                new IntentFilter("NGIO_SENSOR_FOUND"));
    }

    /**
     * Keyed by column position (SensorColumn2.index) in every put in this class. Being a
     * LinkedHashMap, it iterates in insertion order, which decides which sensor is "first" in
     * pickRepresentativeSensors and which entry's bounds win in the graph loops.
     */
    Map<Integer, SensorColumn2> sensorConfigs = new LinkedHashMap();
    /**
     * Unique ids of the columns shown as meters. createDataSetAndGraphs appends to it, and
     * resetBoundsIf clears and refills it from plugged entries.
     */
    final ArrayList<String> columnIds = new ArrayList<>();

    /**
     * Rebuilds sensorConfigs from the device's current channels after a reconnect. It works in
     * three steps: reuse an unclaimed column whose sensor id matches a channel, create new columns
     * for unmatched non-motion channels, then keep leftover stream columns as invalid entries. The
     * rebuild only happens when sensorConfigs is empty. Otherwise it only refreshes ready and, if
     * the sensor is configured, pushes the existing map to the callback.
     */
    final void reconcileSensors() {
        // Channel number to SensorId as reported by the sensor now; each key is a channel and
        // becomes SensorColumn2.id.
        Map<Integer, SensorId> sensors = sensor.copySensorIds();
        // Every column of the active data set starts out unclaimed. Each channel that matches a
        // column removes that column's id, so each column is reused by at most one channel, and
        // whatever is left is handled in the orphan pass below.
        Set<String> orphanIds = new LinkedHashSet<String>(DataWorld
                .getActiveDataSet().copyColumnIds());
        // Derived velocity and acceleration columns are only created in time mode.
        final boolean timeMode = DataWorld.getDataMode().equals(
                CollectionMode.MODE_TIME);

        // Column unique id to its derived columns, collected so that one applyColumnValues call
        // hands them all to the callback at the end.
        Map<String, List<DataColumn2>> calcCols = new LinkedHashMap<String, List<DataColumn2>>();
        DataSet active = DataWorld.getActiveDataSet();
        boolean didAddNew = false;
        if (sensorConfigs.isEmpty()) {
            if (!sensors.isEmpty()) {
                // New columns go after the active data set's max sample count. pos is incremented
                // before each use, so a max of 3 gives pos 4 here, the first new sensor column at
                // 5, and, for a motion sensor, velocity at 6 and acceleration at 7.
                int pos = active.getMaxSampleCount() + 1;
                for (Integer key : sensors.keySet()) {
                    LogSettings.log(
                            LogCategory.Reconnect,
                            null,
                            "reconciling data source sensors with data world for reconnection: reconciling channel "
                                    + key + " with sid " + sensors.get(key));
                    // The SensorId's autoId selects the sensor description, and its analog flag is
                    // what findMatchingSensor compares against stored columns.
                    SensorId sparseId = sensors.get(key);
                    int id = sparseId.autoId;

                    SensorColumn2 col = new SensorColumn2(key);
                    // Looked up for every channel because the unmatched branch needs its primary
                    // column label and format.
                    SensorColumn sensor2 = SensorMapLoader.getSensorInfo(id, false,
                            SensorCalibrations.isBuiltInPort(key));
                    // Returns the unique id of an unclaimed column recorded with the same autoId
                    // and analog flag, or null when none matches.
                    String anemId = findMatchingSensor(orphanIds,
                            key,
                            sparseId);

                    // Matched: the existing column is reused, so no column is created. units holds
                    // the column's unique id, name holds its group id, and index takes the
                    // column's stored position, so the map key follows where the data already
                    // lives.
                    if (anemId != null) {
                        orphanIds.remove(anemId);
                        DataColumn2 dc = DataWorld.getColumn(anemId);
                        col.units = anemId;
                        col.name = dc.getGroupId();
                        col.probeType = SensorMapLoader.getSensorInfo(id, false,
                                SensorCalibrations.isBuiltInPort(key));
                        col.index = dc.getPosition();
                        col.valid = true;

                        // Clearing the live value and creation time makes the reused column start
                        // fresh for the new connection while keeping its recorded data.
                        dc.setLiveValue(null);
                        dc.setCreationTime(0L);

                        LogSettings.log(
                                LogCategory.Reconnect,
                                null,
                                " adding " + id + " on channel " + key
                                        + " with pos " + col.index);
                        // Keyed by the reused column's position; a second channel matching a
                        // column at the same position would replace this entry.
                        sensorConfigs.put(col.index, col);

                        logSensorState("aftet adding anemometer");
                    } else {
                        // The primary column's label decides whether the channel is treated as a
                        // motion column. Channels whose label DataWorld reports as a motion column
                        // name get no entry and no new column.
                        String label = sensor2.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(sensor2));
                        boolean hasX = DataWorld.isMotionColumnName(label, context);
                        if (!hasX) {
                            // Remembered so that the not-associated toast is shown once the map
                            // has been pushed.
                            didAddNew = true;
                            // Fresh random unique id and group id, since no stored column belongs
                            // to this channel.
                            col.units = UUID.randomUUID().toString();
                            col.name = UUID.randomUUID().toString();
                            col.probeType = sensor2;
                            col.valid = true;
                            label = col.probeType.getLabelForSensor(context,
                                    SensorCalibrations.getPrimaryColumn(col.probeType));
                            String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;

                            int precision = SensorCalibrations
                                    .getPrimaryColumn(col.probeType).precision;
                            // Pre-incremented, so the sensor column takes the next free position
                            // after the previous one, including any derived columns.
                            pos++;
                            String displayFormat;
                            // A precision of -1 means the primary column has no fixed precision,
                            // and the format comes from SensorCalibrations instead. Otherwise the
                            // format is built directly; for example, precision 3 gives "%.3f".
                            if (-1 != precision) {
                                displayFormat = "%." + String.valueOf(precision)
                                        + "f";
                            } else {
                                // The cast requires probeType to be a BtaSensor here; any other
                                // type throws ClassCastException.
                                displayFormat = SensorCalibrations
                                        .getDisplayFormat((BtaSensor) col.probeType,
                                                this);
                            }
                            // Added to every data set so that existing runs gain the column too.
                            // The creation time is seconds since the epoch, and the channel's
                            // SensorId is stored so a later reconnect can match this column again.
                            DataColumn2 c3 = DataWorld.addColumnToAllDataSets(
                                    col.units, displayFormat, col.name, label, pos,
                                    active.getId(), units, 0L, System
                                            .currentTimeMillis() / 1000L,
                                    SensorType.LQSTREAM, "", sensors.get(col.id));
                            col.index = pos;

                            // Velocity and acceleration are derived only in time mode, for a
                            // sensor whose channelId is 2 on a port that is not built in.
                            if (timeMode && col.probeType.channelId == 2
                                    && !SensorCalibrations
                                            .isBuiltInPort(col.id)) {
                                String vid = UUID.randomUUID().toString();
                                String gid = DataWorld.instanceId;
                                String mname = context
                                        .getString(StringResources.velocity);
                                // Velocity differentiates the new sensor column against the column
                                // named "777", which createDataSetAndGraphs adds at position 0 as
                                // the time or event axis. It takes the next position after the
                                // sensor column.
                                DerivativeCalculator dc2 = DataWorld
                                        .addDerivedColumnToAll(
                                                vid,
                                                displayFormat,
                                                gid,
                                                mname,
                                                ++pos,
                                                active.getId(),
                                                context.getString(StringResources.meters_per_second),
                                                0L, System
                                                        .currentTimeMillis() / 1000L,
                                                SensorType.LQSTREAM, "", active
                                                        .findColumnByName("777"),
                                                DataWorld.getColumn(col.units));

                                String aid = UUID.randomUUID().toString();
                                String did = DataWorld.sessionId;
                                String aname = context
                                        .getString(StringResources.acceleration);
                                // Acceleration differentiates the velocity column dc2 against the
                                // same axis column. It must be created after dc2, which it takes
                                // as its source, and it lands one position further on.
                                DerivativeCalculator dc3 = DataWorld
                                        .addDerivedColumnToAll(
                                                aid,
                                                displayFormat,
                                                did,
                                                aname,
                                                ++pos,
                                                active.getId(),
                                                context.getString(StringResources.meters_per_second_squared),
                                                0L, System
                                                        .currentTimeMillis() / 1000L,
                                                SensorType.LQSTREAM, "", active
                                                        .findColumnByName("777"),
                                                dc2);
                                // The list is stored both on the entry, so that reconcileConfig
                                // can remove these columns if the sensor is unplugged with no
                                // data, and in calcCols for the callback.
                                List calced = new LinkedList();
                                calced.add(dc2);
                                calced.add(dc3);
                                col.values = calced;
                                calcCols.put(col.units, calced);
                            }
                            c3.setLiveValue(null);
                            c3.setCreationTime(0L);

                            LogSettings.log(LogCategory.Reconnect, null,
                                    " adding " + id + " on channel " + key
                                            + " with pos " + col.index);
                            sensorConfigs.put(col.index, col);
                            logSensorState("aftet adding md and cc's");
                        }
                    }
                }
            }

            // Columns that no channel claimed, such as those of a sensor unplugged since the data
            // was recorded, still get entries so their data stays mapped; these entries are marked
            // invalid.
            if (!orphanIds.isEmpty()) {
                LogSettings
                        .log(LogCategory.Reconnect, null,
                                "reconnect: updating empty sconf for latest offline data set");
                for (String colGroupId : orphanIds) {
                    DataColumn2 col = DataWorld.getColumn(colGroupId);

                    // Only live-stream columns that DataWorld does not say to skip are kept; event
                    // or time columns in the active set fall through here.
                    if (col.getSourceType().equals(SensorType.LQSTREAM)
                            && !DataWorld.shouldSkipColumn(col, context)) {
                        SensorId sparseId = col.getSensor();
                        // Columns without a stored SensorId cannot be turned into an entry and are
                        // left out.
                        if (sparseId != null) {
                            int id = sparseId.autoId;
                            // The channel number is synthesised from the analog flag: 1 for analog
                            // and 5 otherwise. It is used both as the entry's channel and for the
                            // built-in-port lookup.
                            int channel = sparseId.analog ? 1 : 5;
                            SensorColumn2 sens = new SensorColumn2(channel);

                            sens.units = col.getUniqueId();
                            // Invalid entries are skipped by onDataReady's totals and are not
                            // listed as meters by resetBoundsIf.
                            sens.valid = false;
                            sens.name = col.getGroupId();
                            sens.probeType = SensorMapLoader.getSensorInfo(id, false,
                                    SensorCalibrations.isBuiltInPort(channel));
                            sens.index = col.getPosition();
                            col.setLiveValue(null);
                            col.setCreationTime(0L);

                            LogSettings.log(LogCategory.Reconnect, null,
                                    " adding " + id + " on channel " + channel
                                            + " with pos " + sens.index);
                            // Keyed by the column's stored position, the same rule the matched
                            // branch uses.
                            sensorConfigs.put(sens.index, sens);
                        }
                    }
                }
            }
        }
        // Whether or not a rebuild happened, the callback only receives the map once the sensor
        // reports it is configured.
        ready = getSensor().isConfigured();
        if (ready) {
            // The channel map is pushed before the derived columns, which refer to sensor columns
            // by unique id.
            callback.resetSensorChannels(sensorConfigs);
            if (!calcCols.isEmpty()) {
                callback.applyColumnValues(calcCols);
            }
            // Shown only when at least one channel got a brand-new column.
            if (didAddNew) {
                showNotAssociatedToast();
            }

            logSensorState("after reconcile");
        }
    }

    /**
     * Iterates over a copy of the active data set's column ids. Ids with no column are skipped,
     * and every other column gets its creation time reset to 0 and its live value cleared.
     */
    private void resetSensorData() {
        for (String gid : (List<String>) DataWorld.getActiveDataSet().copyColumnIds()) {
            DataColumn2 col = DataWorld.getColumn(gid);
            if (col != null) {
                col.setCreationTime(0L);
                col.setLiveValue(null);
            }
        }
    }

    /**
     * Creates a new data set with a time or event axis column, adds a column for each
     * sensorConfigs entry, adds velocity and acceleration columns for motion sensors outside event
     * mode, and fills graph slots 0 to 2. The layout is chosen as follows: mixed depths; otherwise
     * distributed, split by the number of distinct units (1, 2 or more); otherwise grouping by
     * sensor name. The inherited bound fields are updated along the way and become the axis
     * limits.
     */
    private void createDataSetAndGraphs() {
        // The new set's index comes from getLastColumnIndex, and its name shows that value plus
        // one; for example, 2 gives the data set name string followed by " 3".
        int dataSetCount = getLastColumnIndex();
        DataSet newCatch = DataWorld
                .createDataSet(
                        "100",
                        context.getString(StringResources.data_set_name)
                                + " " + String.valueOf(dataSetCount + 1),
                        dataSetCount);
        // In time mode, an enabled label33 sensor gives the axis column four decimals and an x
        // range ending at 0.03; otherwise the axis column has two decimals and boundRight is kept.
        boolean useLabel33 = SensorCalibrations.hasEnabledLabel33Sensor(
                sensorConfigs, context);
        final boolean eventMode = DataWorld.getDataMode().equals(
                CollectionMode.MODE_EVENT);

        Map<String, List<DataColumn2>> calcCols = new LinkedHashMap<String, List<DataColumn2>>();
        Map<Integer, SensorId> sensors = sensor.copySensorIds();
        // Event mode labels the axis as events and plots points; time mode labels it as time and
        // draws lines.
        String timeSourceName = eventMode ? context
                .getString(StringResources.event) : context
                .getString(StringResources.time);
        String timeUnits = context.getString(StringResources.time_units);

        String fmt = useLabel33 && !eventMode ? "%.4f"
                : "%.2f";
        // The axis column takes position 0 under the name "777" with baseGroupId as its unique id.
        // Derived columns elsewhere look it up by that name or by baseGroupId, so it must be
        // created before any derived column.
        DataWorld.addColumnToDataSet(baseGroupId, fmt,
                "777", timeSourceName, 0, newCatch.getId(), timeUnits, 0L,
                System.currentTimeMillis() / 1000L, eventMode ? SensorType.EVENT : SensorType.LQSTREAM, "");

        // graph1 always exists and takes the x range from boundLeft to boundRight; the branches
        // below decide its y columns and y range.
        GraphSettings graph1 = new GraphSettings();
        graph1.xLabel = "gwt_graph";
        graph1.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
        graph1.xAxis.columnIds = new ArrayList();
        graph1.xAxis.columnIds.add(baseGroupId);

        GraphSettings graph2;
        GraphSettings graph3;

        if (useLabel33 && !eventMode) {
            boundRight = 0.03D;
        }
        graph1.xAxis.min = boundLeft;
        graph1.xAxis.max = boundRight;
        graph1.yAxis.columnIds = new ArrayList<String>();

        // The first flag set to true picks the branch: mixed depths is checked before distributed,
        // and the default layout runs only when both are false.
        boolean hasMixedDepths = SensorCalibrations.isMixedConfiguration(
                sensorConfigs, true, context);
        boolean hasDistributed = SensorCalibrations.isMixedConfiguration(
                sensorConfigs, false, context);
        // Maps a unit description to how many enabled sensors use it; only the two-unit layout
        // reads it.
        Map unitMap = SensorCalibrations.countEnabledSensorUnits(sensorConfigs);

        // Mixed depths: every sensor goes on graph1, velocities on graph2 with a fixed range of -5
        // to 5, and accelerations on graph3 with a fixed range of -15 to 15.
        if (hasMixedDepths) {
            graph2 = new GraphSettings();
            graph2.xLabel = "gwt_graph";
            graph2.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
            graph2.xAxis.columnIds = new ArrayList();
            graph2.xAxis.columnIds.add(baseGroupId);
            graph2.xAxis.min = boundLeft;
            graph2.xAxis.max = boundRight;
            resetTop = 5.0D;
            graph2.yAxis.max = resetTop;
            resetBottom = -5.0D;
            graph2.yAxis.min = resetBottom;

            graph3 = new GraphSettings();
            graph3.xLabel = "gwt_graph";
            graph3.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
            graph3.xAxis.columnIds = new ArrayList();
            graph3.xAxis.columnIds.add(baseGroupId);
            graph3.xAxis.min = boundLeft;
            graph3.xAxis.max = boundRight;
            resetRight = 15.0D;
            graph3.yAxis.max = resetRight;
            resetLeft = -15.0D;
            graph3.yAxis.min = resetLeft;
            graph3.yAxis.columnIds = new ArrayList<String>();

            graph2.yAxis.columnIds = new ArrayList<String>();

            for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
                SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);

                // The bounds are overwritten on every pass, so graph1's y range comes from the
                // last entry in map order, not from a union of all entries.
                graph1.yAxis.max = boundTop = (double) SensorCalibrations
                        .getPrimaryColumn(col.probeType).maxValue;
                graph1.yAxis.min = boundBottom = (double) SensorCalibrations
                        .getPrimaryColumn(col.probeType).minValue;

                String label = col.probeType.getLabelForSensor(context,
                        SensorCalibrations.getPrimaryColumn(col.probeType));
                String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;
                int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                String yFormat;
                if (-1 != precision) {
                    yFormat = "%." + String.valueOf(precision) + "f";
                } else {
                    yFormat = SensorCalibrations.getDisplayFormat(
                            (BtaSensor) col.probeType, this);
                }
                // The map key is used as the column position, so the derived columns at key + 1
                // and key + 2 rely on the gaps that resetBoundsIf leaves after expansion ports.
                DataWorld.addColumnToAllDataSets(col.units, yFormat, col.name, label,
                        key, newCatch.getId(), units, 0L, System
                                .currentTimeMillis() / 1000L,
                        SensorType.LQSTREAM, "", sensors.get(col.id));

                graph1.yAxis.columnIds.add(col.units);

                // In event mode no derived columns are made, and all three slots later show
                // graph1.
                if (eventMode) {
                    continue;
                }
                // Only sensors with channelId 2 on a port that is not built in get derived
                // columns.
                if (col.probeType.channelId == 2
                        && !SensorCalibrations.isBuiltInPort(col.id)) {
                    DerivativeCalculator dc2 = DataWorld.addDerivedColumn(
                            UUID.randomUUID().toString(),
                            yFormat,
                            DataWorld.instanceId,
                            context.getString(StringResources.velocity),
                            key + 1,
                            newCatch.getId(),
                            context.getString(StringResources.meters_per_second),
                            0L,
                            System.currentTimeMillis() / 1000L,
                            SensorType.LQSTREAM,
                            "",
                            DataWorld.getColumn(baseGroupId),
                            DataWorld.getColumn(col.units));
                    DerivativeCalculator dc3 = DataWorld.addDerivedColumn(
                            UUID.randomUUID().toString(),
                            yFormat,
                            DataWorld.sessionId,
                            context.getString(StringResources.acceleration),
                            key + 2,
                            newCatch.getId(),
                            context.getString(StringResources.meters_per_second_squared),
                            0L,
                            System.currentTimeMillis() / 1000L,
                            SensorType.LQSTREAM,
                            "",
                            DataWorld.getColumn(baseGroupId),
                            dc2);
                    // Velocity is plotted on graph2 and acceleration on graph3.
                    graph2.yAxis.columnIds
                            .add(dc2.getUniqueId());
                    graph3.yAxis.columnIds
                            .add(dc3.getUniqueId());
                    List calced = new LinkedList();
                    calced.add(dc2);
                    calced.add(dc3);
                    calcCols.put(col.units, calced);
                }

            }
            DataWorld.setGraph(0, graph1);
            // Event mode has no derived columns, so graphs 1 and 2 reuse graph1 rather than
            // showing empty plots.
            DataWorld.setGraph(1, eventMode ? graph1 : graph2);
            DataWorld.setGraph(2, eventMode ? graph1 : graph3);
        } else if (hasDistributed) {
            graph2 = new GraphSettings();
            graph3 = new GraphSettings();

            // The array is not read again in this method.
            GraphSettings[] graphs = {graph1, graph2, graph3};
            graph2.xLabel = "gwt_graph";
            graph2.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
            // Unlike the other branches, no new list is assigned to graph2's or graph3's x
            // columns, so these adds go into whatever list GraphSettings starts with.
            graph2.xAxis.columnIds.add(baseGroupId);
            graph2.xAxis.min = boundLeft;
            graph2.xAxis.max = boundRight;

            graph3.xLabel = "gwt_graph";
            graph3.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
            graph3.xAxis.columnIds.add(baseGroupId);
            graph3.xAxis.min = boundLeft;
            graph3.xAxis.max = boundRight;

            // Distributed with one unit: built-in sensors go on graph1 and external motion sensors
            // on graph2 with velocity on graph3. With two units, placement follows how many
            // sensors share each unit. Any other count places sensors by channel number.
            int usedUnits = SensorCalibrations.countDistinctUnits(sensorConfigs, context);
            if (usedUnits == 1) {
                for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
                    SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);
                    // First pass, so the built-in sensors' columns are added before any external
                    // one.
                    if (SensorCalibrations.isBuiltInPort(col.id)) {

                        String label = col.probeType.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(col.probeType));
                        String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;

                        int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                        String yFormat1;
                        if (-1 != precision) {
                            yFormat1 = "%."
                                    + String.valueOf(precision) + "f";
                        } else {
                            yFormat1 = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                    this);
                        }

                        DataWorld.addColumnToAllDataSets(col.units, yFormat1, col.name, label,
                                key, newCatch.getId(), units, 0L, System
                                        .currentTimeMillis() / 1000L,
                                SensorType.LQSTREAM, "", sensors.get(col.id));
                        graph1.yAxis.columnIds.add(col.units);
                        // Taken from sensorInfo rather than the primary column, and overwritten
                        // each time, so the last built-in sensor in map order sets graph1's range.
                        boundBottom = Float.valueOf(
                                col.probeType.sensorInfo.minValue).doubleValue();
                        boundTop = Float.valueOf(
                                col.probeType.sensorInfo.maxValue)
                                .doubleValue();
                    }
                }


                for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
                    SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);
                    if (!SensorCalibrations.isBuiltInPort(col.id) && col.probeType.channelId == 2) {


                        String label = col.probeType.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(col.probeType));
                        String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;
                        int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                        String dFormat;
                        if (-1 != precision) {
                            dFormat = "%."
                                    + String.valueOf(precision) + "f";
                        } else {
                            dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                    this);
                        }

                        DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                                key, newCatch.getId(), units, 0L, System
                                        .currentTimeMillis() / 1000L,
                                SensorType.LQSTREAM, "", sensors.get(col.id));
                        graph2.yAxis.columnIds.add(col.units);

                        // Acceleration is still created and handed to the callback but is not
                        // plotted on any graph in this layout.
                        if (!eventMode) {
                            DerivativeCalculator dc2 = DataWorld
                                    .addDerivedColumn(
                                            UUID.randomUUID().toString(),
                                            dFormat,
                                            DataWorld.instanceId,
                                            context.getString(StringResources.velocity),
                                            key + 1,
                                            newCatch.getId(),
                                            context.getString(StringResources.meters_per_second),
                                            0L,
                                            System.currentTimeMillis() / 1000L,
                                            SensorType.LQSTREAM, "",
                                            DataWorld.getColumn(baseGroupId),
                                            DataWorld.getColumn(col.units));
                            DerivativeCalculator dc3 = DataWorld
                                    .addDerivedColumn(
                                            UUID.randomUUID().toString(),
                                            dFormat,
                                            DataWorld.sessionId,
                                            context.getString(StringResources.acceleration),
                                            key + 2,
                                            newCatch.getId(),
                                            context.getString(StringResources.meters_per_second_squared),
                                            0L,
                                            System.currentTimeMillis() / 1000L,
                                            SensorType.LQSTREAM, "",
                                            DataWorld.getColumn(baseGroupId),
                                            dc2);
                            graph3.yAxis.columnIds
                                    .add(dc2.getUniqueId());
                            List calced = new LinkedList();
                            calced.add(dc2);
                            calced.add(dc3);
                            calcCols.put(col.units, calced);
                        }
                        // graph2 takes this sensor's range, while graph3's velocity range is fixed
                        // at -5 to 5.
                        resetBottom = Float.valueOf(col.probeType.sensorInfo.minValue).doubleValue();
                        resetTop = Float.valueOf(col.probeType.sensorInfo.maxValue).doubleValue();
                        resetLeft = -5.0D;
                        resetRight = 5.0D;

                    }
                }


            } else if (usedUnits == 2) {

                // Each sensor is placed by whether its unit is shared and whether its port is
                // built in.
                for (Iterator iterator = sensorConfigs.keySet().iterator(); iterator.hasNext(); ) {
                    Integer key = (Integer) iterator.next();
                    SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);
                    // Sensors with an empty description are counted under "unitless", matching the
                    // key used in unitMap.
                    String unit = TextUtils.isEmpty(col.probeType.sensorInfo.description)
                            ? "unitless" : col.probeType.sensorInfo.description;
                    int unitsRepresented = ((Integer) unitMap.get(unit)).intValue();

                    // A built-in sensor whose unit is used by more than one sensor goes on graph1,
                    // which takes that sensor's range; the last such sensor wins.
                    if (unitsRepresented > 1 && SensorCalibrations.isBuiltInPort(col.id)) {

                        graph1.yAxis.max = boundTop = (double) SensorCalibrations
                                .getPrimaryColumn(col.probeType).maxValue;
                        graph1.yAxis.min = boundBottom = (double) SensorCalibrations
                                .getPrimaryColumn(col.probeType).minValue;
                        String label = col.probeType.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(col.probeType));

                        String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;
                        graph1.yAxis.columnIds.add(col.units);

                        int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;

                        String yFormat;
                        if (-1 != precision) {
                            yFormat = "%."
                                    + String.valueOf(precision) + "f";
                        } else {
                            yFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                    this);
                        }

                        DataWorld.addColumnToAllDataSets(col.units, yFormat, col.name, label,
                                key, newCatch.getId(), units, 0L, System
                                        .currentTimeMillis() / 1000L,
                                SensorType.LQSTREAM, "", sensors.get(col.id));
                    } else if (SensorCalibrations.isBuiltInPort(col.id)) {


                        // When exactly two built-in sensors are active and graph1 is still empty,
                        // this one takes graph1. Otherwise it joins graph2, whose range grows to
                        // cover it; for example, a current top of 10 and a sensor maximum of 20
                        // give 20.
                        if (SensorCalibrations.countActiveSensors(sensorConfigs, true) == 2 && graph1.yAxis.columnIds.isEmpty()) {
                            graph1.yAxis.columnIds.add(col.units);
                            graph1.yAxis.max = resetTop = (double) SensorCalibrations
                                    .getPrimaryColumn(col.probeType).maxValue;
                            graph1.yAxis.min = resetBottom = (double) SensorCalibrations
                                    .getPrimaryColumn(col.probeType).minValue;
                        } else {
                            graph2.yAxis.columnIds.add(col.units);


                            graph2.yAxis.max = resetTop = Math.max(resetTop.doubleValue(), SensorCalibrations
                                    .getPrimaryColumn(col.probeType).maxValue);
                            graph2.yAxis.min = resetBottom = Math.min(resetBottom.doubleValue(), SensorCalibrations
                                    .getPrimaryColumn(col.probeType).minValue);
                        }

                        String label = col.probeType.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(col.probeType));
                        String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;

                        int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                        String yFormat;
                        if (-1 != precision) {
                            yFormat = "%."
                                    + String.valueOf(precision) + "f";
                        } else {
                            yFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                    this);
                        }

                        DataWorld.addColumnToAllDataSets(col.units, yFormat, col.name, label,
                                key, newCatch.getId(), units, 0L, System
                                        .currentTimeMillis() / 1000L,
                                SensorType.LQSTREAM, "", sensors.get(col.id));

                    } else if (col.probeType.channelId == 2) {
                        graph3.yAxis.max = resetRight = (double) SensorCalibrations
                                .getPrimaryColumn(col.probeType).maxValue;
                        graph3.yAxis.min = resetLeft = (double) SensorCalibrations
                                .getPrimaryColumn(col.probeType).minValue;

                        String label = col.probeType.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(col.probeType));
                        String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;
                        int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                        String dFormat;
                        if (-1 != precision) {
                            dFormat = "%."
                                    + String.valueOf(precision) + "f";
                        } else {
                            dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                    this);
                        }
                        DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                                key, newCatch.getId(), units, 0L, System
                                        .currentTimeMillis() / 1000L,
                                SensorType.LQSTREAM, "", sensors.get(col.id));
                        graph3.yAxis.columnIds.add(col.units);

                        // In this layout, derived columns are made only when the sensor's label
                        // equals the name SensorMapLoader gives for id 2. They are handed to the
                        // callback but not plotted.
                        if (!eventMode && TextUtils.equals(col.probeType.getLabel(context), SensorMapLoader.getSensorName(context, 2, false))) {
                            DerivativeCalculator dc2 = DataWorld
                                    .addDerivedColumn(
                                            UUID.randomUUID().toString(),
                                            dFormat,
                                            DataWorld.instanceId,
                                            context.getString(StringResources.velocity),
                                            key + 1,
                                            newCatch.getId(),
                                            context.getString(StringResources.meters_per_second),
                                            0L,
                                            System.currentTimeMillis() / 1000L,
                                            SensorType.LQSTREAM, "",
                                            DataWorld.getColumn(baseGroupId),
                                            DataWorld.getColumn(col.units));
                            DerivativeCalculator dc3 = DataWorld
                                    .addDerivedColumn(
                                            UUID.randomUUID().toString(),
                                            dFormat,
                                            DataWorld.sessionId,
                                            context.getString(StringResources.acceleration),
                                            key + 2,
                                            newCatch.getId(),
                                            context.getString(StringResources.meters_per_second_squared),
                                            0L,
                                            System.currentTimeMillis() / 1000L,
                                            SensorType.LQSTREAM, "",
                                            DataWorld.getColumn(baseGroupId),
                                            dc2);
                            List calced = new LinkedList();
                            calced.add(dc2);
                            calced.add(dc3);
                            calcCols.put(col.units, calced);
                        }
                    }
                }

            } else {
                // With any other unit count, channel 1 goes to graph1, channel 2 to graph2, and
                // every other channel to graph3. Each graph's range widens to cover all its
                // sensors, starting from the current bound fields.
                for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
                    SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);
                    switch (col.id) {
                        case 1: {
                            // Math.max and Math.min keep the union with the current bound, so with
                            // a boundTop of 5 and sensor maxima of 3 and 8, graph1 ends at 8.
                            boundTop = Math.max(
                                    SensorCalibrations
                                            .getPrimaryColumn(col.probeType).maxValue,
                                    boundTop.doubleValue());
                            boundBottom = Math.min(
                                    SensorCalibrations
                                            .getPrimaryColumn(col.probeType).minValue,
                                    boundBottom.doubleValue());
                            String label = col.probeType.getLabelForSensor(context,
                                    SensorCalibrations.getPrimaryColumn(col.probeType));
                            String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;

                            int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                            String dFormat;
                            if (-1 != precision) {
                                dFormat = "%."
                                        + String.valueOf(precision) + "f";
                            } else {
                                dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                        this);
                            }
                            graph1.yAxis.columnIds.add(col.units);
                            DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                                    key, newCatch.getId(), units, 0L,
                                    System.currentTimeMillis() / 1000L,
                                    SensorType.LQSTREAM, "", sensors.get(col.id));
                            break;
                        }

                        case 2: {
                            resetTop = Math.max(
                                    SensorCalibrations
                                            .getPrimaryColumn(col.probeType).maxValue,
                                    resetTop.doubleValue());
                            resetBottom = Math.min(
                                    SensorCalibrations
                                            .getPrimaryColumn(col.probeType).minValue,
                                    resetBottom.doubleValue());
                            String label = col.probeType.getLabelForSensor(context,
                                    SensorCalibrations.getPrimaryColumn(col.probeType));
                            String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;
                            int precision = SensorCalibrations
                                    .getPrimaryColumn(col.probeType).precision;

                            graph2.yAxis.columnIds.add(col.units);
                            String dFormat;
                            if (-1 != precision) {
                                dFormat = "%."
                                        + String.valueOf(precision) + "f";
                            } else {

                                dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                        this);
                            }
                            DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                                    key, newCatch.getId(), units, 0L,
                                    System.currentTimeMillis() / 1000L,
                                    SensorType.LQSTREAM, "", sensors.get(col.id));
                            break;
                        }

                        default: {
                            resetRight = Math.max(
                                    SensorCalibrations
                                            .getPrimaryColumn(col.probeType).maxValue,
                                    resetRight.doubleValue());
                            resetLeft = Math.min(
                                    SensorCalibrations
                                            .getPrimaryColumn(col.probeType).minValue,
                                    resetLeft.doubleValue());
                            String label = col.probeType.getLabelForSensor(context,
                                    SensorCalibrations.getPrimaryColumn(col.probeType));
                            String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;
                            int precision = SensorCalibrations
                                    .getPrimaryColumn(col.probeType).precision;

                            graph3.yAxis.columnIds.add(col.units);
                            String dFormat;
                            if (-1 != precision) {
                                dFormat = "%."
                                        + String.valueOf(precision) + "f";
                            } else {

                                dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                        this);
                            }
                            DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                                    key, newCatch.getId(), units, 0L,
                                    System.currentTimeMillis() / 1000L,
                                    SensorType.LQSTREAM, "", sensors.get(col.id));
                            // Only graph3 sensors in time mode that have channelId 2 and a port
                            // that is not built in get derived columns; these are not plotted
                            // either.
                            if (!eventMode) {
                                if (col.probeType.channelId == 2
                                        && !SensorCalibrations
                                        .isBuiltInPort(col.id)) {
                                    DerivativeCalculator dc2 = DataWorld
                                            .addDerivedColumn(
                                                    UUID.randomUUID()
                                                            .toString(),
                                                    dFormat,
                                                    DataWorld.instanceId,
                                                    context.getString(StringResources.velocity),
                                                    key + 1,
                                                    newCatch.getId(),
                                                    context.getString(StringResources.meters_per_second),
                                                    0L,
                                                    System.currentTimeMillis() / 1000L,
                                                    SensorType.LQSTREAM,
                                                    "",
                                                    DataWorld
                                                            .getColumn(baseGroupId),
                                                    DataWorld
                                                            .getColumn(col.units));
                                    DerivativeCalculator dc3 = DataWorld
                                            .addDerivedColumn(
                                                    UUID.randomUUID()
                                                            .toString(),
                                                    dFormat,
                                                    DataWorld.sessionId,
                                                    context.getString(StringResources.acceleration),
                                                    key + 2,
                                                    newCatch.getId(),
                                                    context.getString(StringResources.meters_per_second_squared),
                                                    0L,
                                                    System.currentTimeMillis() / 1000L,
                                                    SensorType.LQSTREAM,
                                                    "",
                                                    DataWorld
                                                            .getColumn(baseGroupId),
                                                    dc2);
                                    List calced = new LinkedList();
                                    calced.add(dc2);
                                    calced.add(dc3);
                                    calcCols.put(col.units,
                                            calced);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Every distributed layout writes the bound fields into the three graphs here, so the
            // loops above only need to update the fields.
            graph1.yAxis.max = boundTop;
            graph1.yAxis.min = boundBottom;
            graph2.yAxis.max = resetTop;
            graph2.yAxis.min = resetBottom;
            graph3.yAxis.max = resetRight;
            graph3.yAxis.min = resetLeft;
            DataWorld.setGraph(0, graph1);
            DataWorld.setGraph(1, graph2);
            DataWorld.setGraph(2, graph3);
        } else {
            // Default layout: the first group of sensors sharing a name, or else the first sensor
            // alone, goes on graph1. The other sensors fill graph2 and graph3 below.
            List<SensorColumn2> calcSensors = pickRepresentativeSensors();
            // Only this branch resets the meter list; the time column's id goes first, and each
            // entry's id is appended at the end of the method.
            columnIds.clear();
            columnIds.add(baseGroupId);
            // Starting at the extreme values lets the first sensor set both ends. The lower start
            // is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double.
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;

            for (SensorColumn2 col : calcSensors) {
                maxY = Math.max(SensorCalibrations
                        .getPrimaryColumn(col.probeType).maxValue, maxY);
                minY = Math.min(SensorCalibrations
                        .getPrimaryColumn(col.probeType).minValue, minY);
                String label = col.probeType.getLabelForSensor(context,
                        SensorCalibrations.getPrimaryColumn(col.probeType));
                String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;
                graph1.yAxis.columnIds.add(col.units);

                int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                String dFormat;
                if (-1 != precision) {
                    dFormat = "%."
                            + String.valueOf(precision) + "f";
                } else {
                    dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                            this);
                }


                // The position comes from the entry's index here, whereas the other branches use
                // the map key; both are the same under the map's keying rule.
                DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                        col.index, newCatch.getId(), units, 0L, System
                                .currentTimeMillis() / 1000L,
                        SensorType.LQSTREAM, "", sensors.get(col.id));

                // Outside event mode, a sensor whose label equals the name for id 2 gets velocity
                // and acceleration columns right after its own position, and both are plotted on
                // graph1 with it.
                if (!eventMode && TextUtils.equals(col.probeType.getLabel(context), SensorMapLoader.getSensorName(context, 2, false))) {
                    DerivativeCalculator dc2 = DataWorld
                            .addDerivedColumn(
                                    UUID.randomUUID().toString(),
                                    dFormat,
                                    DataWorld.instanceId,
                                    context.getString(StringResources.velocity),
                                    col.index + 1,
                                    newCatch.getId(),
                                    context.getString(StringResources.meters_per_second),
                                    0,
                                    System.currentTimeMillis() / 1000L,
                                    SensorType.LQSTREAM, "",
                                    DataWorld.getColumn(baseGroupId),
                                    DataWorld.getColumn(col.units));
                    DerivativeCalculator dc3 = DataWorld
                            .addDerivedColumn(
                                    UUID.randomUUID().toString(),
                                    dFormat,
                                    DataWorld.sessionId,
                                    context.getString(StringResources.acceleration),
                                    col.index + 2,
                                    newCatch.getId(),
                                    context.getString(StringResources.meters_per_second_squared),
                                    0,
                                    System.currentTimeMillis() / 1000L,
                                    SensorType.LQSTREAM, "",
                                    DataWorld.getColumn(baseGroupId),
                                    dc2);
                    graph1.yAxis.columnIds.add(dc2.getUniqueId());
                    graph1.yAxis.columnIds.add(dc3.getUniqueId());
                    List calced = new LinkedList();
                    calced.add(dc2);
                    calced.add(dc3);
                    calcCols.put(col.units, calced);
                }
            }

            boundBottom = minY;
            boundTop = maxY;
            graph1.yAxis.min = minY;
            graph1.yAxis.max = maxY;
            DataWorld.setGraph(0, graph1);

            // graph2 appears only when graph1 left some entries out. For example, 3 entries of
            // which 2 share a name leave one entry for graph2.
            if (calcSensors.size() < sensorConfigs.size()) {
                LogSettings.log(LogCategory.Ichabod, null,
                        "graph 1 cols: " + calcSensors.size() + " dsSensors size " + sensorConfigs.size());
                String lastLabel2 = null;
                graph2 = new GraphSettings();
                graph2.xLabel = "gwt_graph";
                graph2.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
                graph2.xAxis.columnIds = new ArrayList();
                graph2.xAxis.columnIds.add(baseGroupId);
                graph2.xAxis.min = boundLeft;
                graph2.xAxis.max = boundRight;
                for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
                    SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);
                    boolean skipit = false;

                    // Entries whose name matches any representative are excluded by name, not by
                    // identity, so every sensor of that name stays on graph1 only.
                    for (SensorColumn2 lnl : calcSensors) {
                        if (TextUtils.equals(col.probeType.sensorInfo.name, lnl.probeType.sensorInfo.name)) {
                            skipit = true;
                            break;
                        }
                    }
                    if (!skipit) {
                        graph2.yAxis.columnIds.add(col.units);
                        lastLabel2 = col.units;
                        String label = col.probeType.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(col.probeType));
                        String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;

                        int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                        String dFormat;
                        if (-1 != precision) {
                            dFormat = "%."
                                    + String.valueOf(precision) + "f";
                        } else {
                            dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                    this);
                        }

                        // graph2 takes the range of the single sensor placed on it, and the reset
                        // bounds mirror it.
                        graph2.yAxis.min = col.probeType.sensorInfo.minValue;
                        resetBottom = Float.valueOf(
                                col.probeType.sensorInfo.minValue)
                                .doubleValue();
                        graph2.yAxis.max = col.probeType.sensorInfo.maxValue;
                        resetTop = Float.valueOf(
                                col.probeType.sensorInfo.maxValue)
                                .doubleValue();
                        DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                                key, newCatch.getId(), units, 0L,
                                System.currentTimeMillis() / 1000L,
                                SensorType.LQSTREAM, "", sensors.get(col.id));

                        if (!eventMode && TextUtils.equals(col.probeType.getLabel(context), SensorMapLoader.getSensorName(context, 2, false))) {
                            DerivativeCalculator dc2 = DataWorld
                                    .addDerivedColumn(
                                            UUID.randomUUID().toString(),
                                            dFormat,
                                            DataWorld.instanceId,
                                            context.getString(StringResources.velocity),
                                            key + 1,
                                            newCatch.getId(),
                                            context.getString(StringResources.meters_per_second),
                                            0,
                                            System.currentTimeMillis() / 1000L,
                                            SensorType.LQSTREAM, "",
                                            DataWorld.getColumn(baseGroupId),
                                            DataWorld.getColumn(col.units));
                            DerivativeCalculator dc3 = DataWorld
                                    .addDerivedColumn(
                                            UUID.randomUUID().toString(),
                                            dFormat,
                                            DataWorld.sessionId,
                                            context.getString(StringResources.acceleration),
                                            key + 2,
                                            newCatch.getId(),
                                            context.getString(StringResources.meters_per_second_squared),
                                            0,
                                            System.currentTimeMillis() / 1000L,
                                            SensorType.LQSTREAM, "",
                                            DataWorld.getColumn(baseGroupId),
                                            dc2);
                            graph2.yAxis.columnIds.add(dc2.getUniqueId());
                            graph2.yAxis.columnIds.add(dc3.getUniqueId());
                            List calced = new LinkedList();
                            calced.add(dc2);
                            calced.add(dc3);
                            calcCols.put(col.units, calced);
                        }

                        // The slot is set and the loop stops at the first entry that is not
                        // excluded, so graph2 holds one sensor plus any derived columns.
                        DataWorld.setGraph(1, graph2);
                        break;
                    }
                }
                // graph3 appears only when at least two entries are outside graph1; for example, 4
                // entries with 2 on graph1 leave 2 for graph2 and graph3.
                if (calcSensors.size() < sensorConfigs.size() - 1) {
                    graph3 = new GraphSettings();
                    graph3.xLabel = "gwt_graph";
                    graph3.style = eventMode ? DrawMode.POINTS : DrawMode.LINES;
                    graph3.xAxis.columnIds = new ArrayList();
                    graph3.xAxis.columnIds.add(baseGroupId);
                    graph3.xAxis.min = boundLeft;
                    graph3.xAxis.max = boundRight;

                    for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
                        SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);
                        // The entry already placed on graph2 is recognised by its unique id and
                        // skipped.
                        if (col.units.equals(lastLabel2)) {
                            continue;
                        }
                        boolean skipit = false;
                        for (SensorColumn2 lnl : calcSensors) {
                            if (TextUtils.equals(col.probeType.sensorInfo.name, lnl.probeType.sensorInfo.name)) {
                                skipit = true;
                                break;
                            }
                        }
                        if (!skipit) {
                            graph3.yAxis.columnIds.add(col.units);
                            String label = col.probeType.getLabelForSensor(context,
                                    SensorCalibrations.getPrimaryColumn(col.probeType));
                            String units = SensorCalibrations.getPrimaryColumn(col.probeType).description;

                            int precision = SensorCalibrations.getPrimaryColumn(col.probeType).precision;
                            String dFormat;
                            if (-1 != precision) {
                                dFormat = "%."
                                        + String.valueOf(precision) + "f";
                            } else {
                                dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) col.probeType,
                                        this);
                            }

                            // The range widens from the GraphSettings starting values to cover
                            // each sensor, while the reset fields keep only the last sensor's
                            // values.
                            graph3.yAxis.min = Math.min(graph3.yAxis.min, col.probeType.sensorInfo.minValue);
                            resetLeft = Float.valueOf(
                                    col.probeType.sensorInfo.minValue)
                                    .doubleValue();
                            graph3.yAxis.max = Math.max(graph3.yAxis.max, col.probeType.sensorInfo.maxValue);
                            resetRight = Float.valueOf(
                                    col.probeType.sensorInfo.maxValue).doubleValue();
                            DataWorld.addColumnToAllDataSets(col.units, dFormat, col.name, label,
                                    key, newCatch.getId(), units, 0L, System
                                            .currentTimeMillis() / 1000L,
                                    SensorType.LQSTREAM, "", sensors.get(col.id));

                            if (!eventMode && TextUtils.equals(col.probeType.getLabel(context), SensorMapLoader.getSensorName(context, 2, false))) {
                                DerivativeCalculator dc2 = DataWorld
                                        .addDerivedColumn(
                                                UUID.randomUUID().toString(),
                                                dFormat,
                                                DataWorld.instanceId,
                                                context.getString(StringResources.velocity),
                                                key + 1,
                                                newCatch.getId(),
                                                context.getString(StringResources.meters_per_second),
                                                0,
                                                System.currentTimeMillis() / 1000L,
                                                SensorType.LQSTREAM, "",
                                                DataWorld.getColumn(baseGroupId),
                                                DataWorld.getColumn(col.units));
                                DerivativeCalculator dc3 = DataWorld
                                        .addDerivedColumn(
                                                UUID.randomUUID().toString(),
                                                dFormat,
                                                DataWorld.sessionId,
                                                context.getString(StringResources.acceleration),
                                                key + 2,
                                                newCatch.getId(),
                                                context.getString(StringResources.meters_per_second_squared),
                                                0,
                                                System.currentTimeMillis() / 1000L,
                                                SensorType.LQSTREAM, "",
                                                DataWorld.getColumn(baseGroupId),
                                                dc2);
                                graph3.yAxis.columnIds.add(dc2.getUniqueId());
                                graph3.yAxis.columnIds.add(dc3.getUniqueId());
                                List calced = new LinkedList();
                                calced.add(dc2);
                                calced.add(dc3);
                                calcCols.put(col.units, calced);
                            }
                        }
                    }
                    DataWorld.setGraph(2, graph3);
                }
            }
        }
        // Colours are assigned after all columns exist. Then every entry, valid or not, becomes a
        // meter, and its id is appended to columnIds.
        DataWorld.colorColumns(context);
        for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
            SensorColumn2 anInfo = (SensorColumn2) sensorConfigs.get(key);
            DataWorld.addMeter(anInfo.units);
            columnIds.add(anInfo.units);
        }
        // The derived columns go to the callback only outside event mode and only when some were
        // made.
        if (!eventMode && !calcCols.isEmpty()) {
            LogSettings.log(LogCategory.HotSwap, null, "setting calc columns");
            callback.applyColumnValues(calcCols);
        } else {
            LogSettings.log(LogCategory.HotSwap, null, "NOT SRTTING CALC COLUMNS");
        }
    }

    // the first group of sensors sharing a column name, or else the first sensor alone
    private List<SensorColumn2> pickRepresentativeSensors() {
        List<SensorColumn2> whatGets = null;

        // Buckets entries by sensor name in insertion order, so the chosen group is the
        // earliest-named group with two or more members.
        Map<String, List<SensorColumn2>> bucketMap = new LinkedHashMap<String, List<SensorColumn2>>();

        SensorColumn2 first = null;

        for (SensorColumn2 col : (Collection<SensorColumn2>) sensorConfigs.values()) {

            if (first == null) {
                first = col;
            }
            List<SensorColumn2> list = null;
            if (!bucketMap.containsKey(col.probeType.sensorInfo.name)) {

                list = new LinkedList<SensorColumn2>();
                list.add(col);

                bucketMap.put(col.probeType.sensorInfo.name, list);
            } else {
                bucketMap.get(col.probeType.sensorInfo.name).add(col);
            }
        }
        // Only the first bucket with more than one member is copied; later groups, even larger
        // ones, are not considered.
        if (!bucketMap.isEmpty()) {
            for (Map.Entry<String, List<SensorColumn2>> ent : bucketMap.entrySet()) {
                if (ent.getValue().size() > 1) {
                    whatGets = new LinkedList<SensorColumn2>();
                    whatGets.addAll(ent.getValue());
                    break;
                }
            }
        }

        // With no shared name, the first entry alone is returned. If sensorConfigs is empty, first
        // is still null and the list holds a single null element.
        if (whatGets == null) {
            whatGets = new ArrayList<SensorColumn2>();
            whatGets.add(first);
        }
        return whatGets;
    }

    /**
     * Clears running before asking the callback to close the device, so a connect attempt after
     * this proceeds.
     */
    private void shutDown() {
        running = false;
        callback.requestDeviceClose();
    }

    /**
     * Returns the first orphan column id whose stored SensorId has the same autoId and analog flag
     * as the channel's SensorId, or null. Position 0, the axis column, is skipped. So is any
     * position that is a multiple of the active set's column count plus one; with 4 columns,
     * positions 5 and 10 are skipped.
     */
    private String findMatchingSensor(Set<String> orphans,
            int key, SensorId sparseId) {
        String was = null;
        for (String aid : orphans) {
            boolean skippy = false;
            // Columns are looked up freshly for each candidate, and the orphan set is iterated in
            // the data set's column order.
            DataColumn2 anol2 = DataWorld.getColumn(aid);
            int length = DataWorld.getActiveDataSet().getColumnCount();
            int pos = anol2.getPosition();
            if (pos == 0) {
                continue;
            }
            length++;
            if (pos % length == 0) {
                continue;
            }


            if (!skippy) {
                SensorId thesensor = anol2.getSensor();

                // Both ids must be present to compare; when one side is missing, the case is only
                // logged and the search goes on.
                if (thesensor != null && sparseId != null) {
                    if (sparseId.autoId == thesensor.autoId
                            && sparseId.analog == thesensor.analog) {
                        LogSettings
                                .log(LogCategory.Reconnect,
                                        null,
                                        "sensor id for column"
                                                + anol2
                                                .getColumnName()
                                                + " position "
                                                + anol2
                                                .getPosition()
                                                + " is matched with old channel "
                                                + key);
                        was = aid;
                        break;
                    }
                } else if (thesensor == null) {
                    LogSettings
                            .log(LogCategory.Reconnect,
                                    null,
                                    "sensor id for column"
                                            + anol2
                                            .getColumnName()
                                            + " position "
                                            + anol2
                                            .getPosition()
                                            + " is null");
                } else {
                    LogSettings.log(LogCategory.Reconnect,
                            null, "entry value for channel "
                                    + key + " is null");
                }
            }
            // Stops at the first match, so a later column with the same id is left for another
            // channel.
            if (was != null) {
                break;
            }
        }
        return was;
    }

    /**
     * A column counts as plugged exactly when its valid flag is set, as reconcileSensors and
     * reconcileConfig leave it.
     */
    private boolean isPlugged(Map<Integer, SensorId> prevConfig,
            SensorColumn2 newSensor2) {
        boolean plugged = newSensor2.valid;
        return plugged;
    }

    /**
     * Logs the given heading and then one line per entry, showing the position key and channel, in
     * map order.
     */
    final void logSensorState(String s) {
        LogSettings.log(LogCategory.Reconnect, null, s);
        for (Integer key : (Set<Integer>) sensorConfigs.keySet()) {
            SensorColumn2 col = (SensorColumn2) sensorConfigs.get(key);
            LogSettings
                    .log(LogCategory.Reconnect,
                            null,
                            "sconf with pos " + key + " has channel "
                                    + col.id);
        }
    }

    /**
     * Collection is stopped before the disconnect is announced. running is cleared last, so the
     * next connect call starts a new socket attempt.
     */
    final void restart(String str) {
        stopCollection();
        notifySourceDisconnected(str);
        running = false;
    }

    /**
     * The extra value handed out is the sensor's Bluetooth device.
     */
    @Override
    public Object getExtra() {
        return sensor.getDevice();
    }

    @Override
    public SensorHandlerThread getConfig() {
        return callback;
    }

    /**
     * Returns the live sensorConfigs map itself, so callers see later changes and their own
     * changes reach this source.
     */
    @Override
    public Map getProperties() {
        LogSettings.log(LogCategory.HotSwap, null, "getting config map " + sensorConfigs + " " + sensorConfigs.size());
        return sensorConfigs;
    }

    /**
     * Skipped while running is true. Otherwise it creates an insecure RFCOMM socket to the fixed
     * service UUID, runs SocketConnectTask on AsyncTask's shared thread pool, and starts the timer
     * whose listener watches that task. A failure to create the socket is logged, and the method
     * returns before any task or timer starts. It returns true on every path.
     */
    public boolean connect() {
        if (!running) {
            bluetoothAdapter = ((BluetoothManager) context
                    .getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter();
            try {
                socket = sensor
                        .getDevice()
                        .createInsecureRfcommSocketToServiceRecord(
                                UUID.fromString("b88b507b-0ede-41e7-8e3f-d78dad1b32f0"));
            } catch (IOException e) {
                LogSettings.log(LogCategory.Ichabod, null, "coulndt create socket");
                return true;
            }

            SocketConnectTask connectTask = new SocketConnectTask(
                    context, sensor, socket);
            // THREAD_POOL_EXECUTOR runs the blocking socket connect off the main thread and in
            // parallel with other AsyncTasks, rather than on the serial default executor.
            connectTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            // The listener is given the task, so each timer tick can check that attempt's
            // progress.
            connectTimer
                    .setListener(new SocketConnectCheck(
                            this, connectTask));
            connectTimer.start();
        }
        return true;
    }

    @Override
    public BluetoothSocket getSocket() {
        return socket;
    }

    /**
     * Replaces the socket created in connect with the one delivered by the connected event.
     */
    @Override
    public void onSocketConnected(BluetoothSocket extra) {
        socket = extra;
    }

    /**
     * Takes the new sensor and starts a connection attempt, which only happens while running is
     * false.
     */
    @Override
    public void onSensorAttached(Sensor2 sensor1) {
        sensor = sensor1;
        connect();
    }

    /**
     * running is cleared before connect, so a connection attempt always starts after a new source
     * is attached.
     */
    @Override
    public void attachSource(Sensor2 sensor1, DataSource dataSource) {
        super.attachSource(sensor1, dataSource);
        running = false;
        attached = true;
        connect();
    }

    @Override
    public void resetBounds(Sensor2 sensor1, DdsRecord ddsRecord) {
        // With true, the device is left open; stopListening only unregisters the receivers and
        // clears ready, and the receivers are registered again before reconnecting.
        stopListening(true);
        registerReceivers();
        // The base class resets its state for the new sensor before onSensorAttached swaps the
        // sensor in and connects again.
        super.resetBounds(sensor1, ddsRecord);
        onSensorAttached(sensor1);
    }

    /**
     * With flag true, it builds entries for the sensor's channels when the map is empty and then
     * creates a new data set and graphs. With flag false, it refreshes meters and readiness from
     * the existing entries and resets live values. Both paths then broadcast setup hints, register
     * dataSetAddedReceiver and announce collection and live readout under the device's name.
     */
    @Override
    public void resetBoundsIf(Sensor2 sensor1, boolean flag) {
        super.resetBoundsIf(sensor1, flag);
        // Cleared before anything else, because stopCollection uses collecting to decide whether
        // to ask the callback to begin recording.
        collecting = false;
        // This source becomes the callback's listener before any map is pushed to it.
        callback.setListener(this);
        if (flag) {
            // Positions start at 1 and are assigned in channel order. After an expansion port, two
            // extra positions are skipped for derived columns; for example, channels A (plain), B
            // (expansion) and C get indexes 1, 2 and 5.
            int pos = 0;
            Map<Integer, SensorId> sensors = sensor1.copySensorIds();

            if (sensorConfigs.isEmpty()) {
                for (Integer key2 : sensors.keySet()) {
                    SensorId sparseId = sensors.get(key2);
                    int id = sparseId.autoId;
                    SensorColumn2 sens = new SensorColumn2(key2);
                    // New random unique and group ids; createDataSetAndGraphs later creates the
                    // columns under these ids.
                    sens.units = UUID.randomUUID().toString();
                    sens.name = UUID.randomUUID().toString();
                    sens.index = ++pos;
                    sens.id = key2;
                    sens.probeType = SensorMapLoader.getSensorInfo(id, false, SensorCalibrations.isBuiltInPort(key2));
                    sensorConfigs.put(sens.index, sens);

                    // leave room for the velocity and acceleration columns
                    if (SensorCalibrations.isExpansionPort(sens.probeType, key2)) {
                        pos += 2;
                    }
                }
            }
            // The map is pushed to the callback only when the sensor reports it is configured, but
            // the data set and graphs are created either way.
            ready = getSensor().isConfigured();
            if (ready) {
                callback.reconcileSensors(sensorConfigs);
            }
            createDataSetAndGraphs();
        } else {
            Map<Integer, SensorId> sensors = sensor1.copySensorIds();

            // Readiness here only means that the sensor reports at least one channel.
            ready = !sensors.isEmpty();
            if (ready) {
                columnIds.clear();
                for (SensorColumn2 nus : (Collection<SensorColumn2>) sensorConfigs.values()) {
                    // Only valid entries become meters; invalid ones keep their columns but show
                    // no live meter.
                    if (isPlugged(sensors, nus)) {
                        columnIds.add(nus.units);
                    }
                }
                DataWorld.setMeters(columnIds);
                callback.reconcileSensors(sensorConfigs);
                LogSettings.log(LogCategory.Reconnect, null, "just set sensor cols");

                for (Integer key2 : (Set<Integer>) sensorConfigs.keySet()) {

                    SensorColumn2 si = (SensorColumn2) sensorConfigs.get(key2);
                    if (si.valid) {
                        LogSettings.log(LogCategory.Reconnect,
                                null, "pos" + key2
                                        + " has **plugged sensor for "
                                        + DataWorld.getColumn(si.units).getColumnName()
                                        + " on channel " + si.id);
                    } else {
                        LogSettings.log(LogCategory.Reconnect, null,
                                "pos" + key2
                                        + " has UNplugged sensor for "
                                        + DataWorld.getColumn(si.units)
                                        .getColumnName() + " on channel "
                                        + si.id);
                    }
                }
            } else {
                // With no channels, the meter list is cleared entirely.
                DataWorld.setMeters((List) null);
            }

            DataWorld.colorColumns(context);

            // Every column in the active set starts fresh, including those of entries that were
            // just refreshed.
            resetSensorData();
        }
        // Each hint is a separate "experimentalSetup" broadcast whose extra holds the SensorKind
        // name; both can be sent in one call.
        if (SensorCalibrations.hasEnabledLabel33Sensor(sensorConfigs, context)) {
            Intent intent = new Intent();
            intent.setAction("experimentalSetup");
            intent.putExtra("experimentType",
                    SensorKind.MICROPHONE.toString());
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }

        if (SensorCalibrations.isMixedConfigurationWithSensors(sensor1.copySensorIds(), false, context, false)) {
            Intent intent = new Intent();
            intent.setAction("experimentalSetup");
            intent.putExtra("experimentType",
                    SensorKind.MOTION_DETECTOR.toString());
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        }


        // Registered on every call, whichever flag is passed; stopListening unregisters it.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                dataSetAddedReceiver,
                new IntentFilter("DataSetAdded"));

        // Both notifications need the sensor's device, so the sensor must be set before this
        // method runs.
        notifyCollectionStarted(sensor.getDevice().getName());
        notifyLiveReadout(sensor.getDevice().getName());
    }

    /**
     * The only place callback is assigned; other methods assume it has run.
     */
    @Override
    public void onConfig(SensorHandlerThread extra) {
        callback = extra;
    }

    /**
     * Handles sensors plugged in or pulled out during a session. prevConfig holds position-keyed
     * SensorColumn2 entries, and newConfig holds channel-keyed SensorIds. Returning sensors get
     * their old entry back and are marked valid. Removed sensors lose their columns when those
     * columns hold no data and are otherwise marked invalid. Channels that are new get new columns
     * after the active set's max sample count.
     */
    @Override
    public void reconcileConfig(Map prevConfig, Map newConfig) {
        super.reconcileConfig(prevConfig, newConfig);
        if (prevConfig != null) {

            // Locks the previous map object, so any other code synchronizing on that same map
            // waits until the reconcile is finished.
            synchronized (prevConfig) {

                LogSettings.log(LogCategory.Reconnect, null, "src manager " + this + " has prev config map of size " + prevConfig.size());

                final boolean timeMode = DataWorld.getDataMode().equals(
                        CollectionMode.MODE_TIME);
                // The main merge runs only when both maps have entries. An empty newConfig
                // restores the old entries as invalid, and an empty prevConfig with a non-empty
                // newConfig changes nothing.
                if (!newConfig.isEmpty() && !prevConfig.isEmpty()) {


                    // Starts as every old position; each matched sensor removes its position, and
                    // whatever is left was unplugged.
                    Set<Integer> removedConfig = new LinkedHashSet<Integer>(prevConfig.keySet());

                    // Starts as every new channel; each matched channel is removed, and whatever
                    // is left gets new columns.
                    Set<Integer> newConfigChannels = new LinkedHashSet<Integer>(newConfig.keySet());
                    DataWorld.getActiveDataSet().getMaxSampleCount();
                    // The base position for new columns; it is incremented before each use, so
                    // with a max of 6 the first new sensor lands at 7.
                    int pos = DataWorld.getActiveDataSet().getMaxSampleCount();

                    // figure out if any old entries reappeared, and update sconf to reflect this
                    for (Integer key : (Set<Integer>) newConfig.keySet()) {
                        SensorId newSensor = (SensorId) newConfig.get(key);
                        Integer pos2Remove = null;
                        SensorColumn2 nus = null;
                        for (Integer posToRemove : removedConfig) {
                            SensorColumn2 prodigal = (SensorColumn2) prevConfig.get(posToRemove);
                            // A returning sensor must have a channelId equal to the new autoId,
                            // and its old port's built-in state must equal the new analog flag;
                            // anything else is skipped.
                            if (prodigal.probeType.channelId != newSensor.autoId.intValue()
                                    || SensorCalibrations
                                    .isBuiltInPort(prodigal.id.intValue()) != newSensor.analog) {
                                continue;
                            }
                            LogSettings.log(
                                    LogCategory.Reconnect,
                                    null,
                                    "old sensor reappeared: "
                                            + newSensor + " on channel "
                                            + key);

                            // same channel - can break
                            if (prodigal.id == key) {
                                pos2Remove = key.intValue();
                                nus = prodigal;
                                break;
                            }
                        }
                        // No same-channel match: any matching old entry is accepted. This loop
                        // does not break, so the last match in removedConfig order wins.
                        if (pos2Remove == null) { // same sensor, different position
                            for (Integer posToRemove : removedConfig) {
                                SensorColumn2 prodigal = (SensorColumn2) prevConfig.get(posToRemove);
                                if (prodigal.probeType.channelId == newSensor.autoId.intValue()
                                        && SensorCalibrations
                                        .isBuiltInPort(prodigal.id.intValue()) == newSensor.analog) {
                                    LogSettings.log(
                                            LogCategory.Reconnect,
                                            null,
                                            "old sensor reappeared: "
                                                    + newSensor + " on channel "
                                                    + key);
                                    pos2Remove = key.intValue();
                                    nus = prodigal;
                                }
                            }
                        }

                        if (pos2Remove != null) {
                            // so the sensor is not added again as a new one
                            newConfigChannels.remove(pos2Remove);

                            LogSettings.log(
                                    LogCategory.Reconnect,
                                    null,
                                    "sensor remains : " + nus.probeType.channelId
                                            + " " + nus.probeType.getLabel(context)
                                            + " on channel " + pos2Remove);


                            // The entry moves to the channel it now sits on and stays at its old
                            // position, so its existing column keeps receiving data.
                            nus.id = pos2Remove;
                            nus.valid = true;

                            removedConfig.remove(nus.index);
                            sensorConfigs.put(nus.index, nus);
                        }
                    }

                    LogSettings.log(LogCategory.Reconnect, null, "src manager " + this + " has prev config map of size " + prevConfig.size());

                    // The old positions that remain belong to sensors that were not seen again.
                    for (Integer key : removedConfig) {
                        SensorColumn2 si = (SensorColumn2) prevConfig.get(key);
                        String gid = si.name;
                        // Whether the sensor's group holds recorded data decides between removing
                        // its columns and keeping them as an invalid entry.
                        if (!DataWorld.hasData(gid)) {
                            LogSettings.log(
                                    LogCategory.HotSwap,
                                    null,
                                    "sensor removed with no data : " + si.probeType.channelId + " " + si.probeType.getLabel(context) + " on channek " + si.id);

                            // Derived columns are removed along with the sensor. Each is treated
                            // as a PairedSeries so that its secondary column is removed together
                            // with it.
                            if (si.values != null && !si.values.isEmpty()) {
                                for (DataColumn2 calc : (List<DataColumn2>) si.values) {
                                    LogSettings.log(LogCategory.HotSwap, null, "calc column removed with no data : " + calc.getColumnName());
                                    PairedSeries kid = (PairedSeries) calc;
                                    DataWorld.removeColumns(calc.getGroupId(), kid.secondary.getUniqueId());
                                }
                            }
                            DataWorld.removeColumns(gid, (String) null);
                        } else {

                            // unplugged, but we have data
                            LogSettings.log(
                                    LogCategory.HotSwap,
                                    null,
                                    "sensor unplugged : " + si.probeType.channelId + " "
                                            + si.probeType.getLabel(context)
                                            + " on channel " + si.id);

                            // Kept in the map but marked invalid, so onDataReady drops its running
                            // total and resetBoundsIf does not list it as a meter.
                            si.valid = false;
                            sensorConfigs.put(si.index, si);
                        }
                    }


                    // add the sensors that are new
                    Map<String, List<DataColumn2>> newCalcs = new LinkedHashMap<String, List<DataColumn2>>();


                    for (Integer key : newConfigChannels) {
                        pos++;
                        SensorId newSensor = (SensorId) newConfig.get(key);
                        LogSettings.log(
                                LogCategory.Reconnect,
                                null,
                                "adding new sensor found on channel " + key
                                        + " id " + newSensor);
                        // Built from the channel, the sensor's autoId and analog flag, and the
                        // next position, which sets the entry's probe type without a separate
                        // lookup here.
                        SensorColumn2 si = new SensorColumn2(key, newSensor.autoId, newSensor.analog, pos);

                        si.units = UUID.randomUUID().toString();
                        si.name = UUID.randomUUID().toString();

                        String units = SensorCalibrations.getPrimaryColumn(si.probeType).description;
                        String label = si.probeType.getLabelForSensor(context,
                                SensorCalibrations.getPrimaryColumn(si.probeType));
                        int precision = SensorCalibrations.getPrimaryColumn(si.probeType).precision;
                        String dFormat;
                        if (-1 != precision) {
                            dFormat = "%." + String.valueOf(precision) + "f";
                        } else {
                            dFormat = SensorCalibrations.getDisplayFormat((BtaSensor) si.probeType, this);
                        }

                        SensorType sourceType = SensorType.LQSTREAM;
                        // Added to every data set at pos, with the SensorId stored, so a later
                        // reconnect can match this column again.
                        DataWorld.addColumnToAllDataSets(
                                si.units, dFormat, si.name, label, pos,
                                DataWorld.getActiveDataSet().getId(), units, 0L,
                                System.currentTimeMillis() / 1000L,
                                sourceType, "", newSensor);
                        // In time mode, a sensor on an expansion port gets velocity and
                        // acceleration columns at the next two positions.
                        if (timeMode && SensorCalibrations.isExpansionPort(si.probeType, key)
                                && sourceType.equals(SensorType.LQSTREAM)) {
                            String vid = UUID.randomUUID().toString();
                            String gid = DataWorld.instanceId;
                            String mname = context
                                    .getString(StringResources.velocity);

                            // Velocity is taken against the axis column with unique id
                            // baseGroupId; acceleration is then taken against velocity, so the
                            // order of creation matters.
                            DerivativeCalculator dc2 = DataWorld
                                    .addDerivedColumnToAll(
                                            vid,
                                            dFormat,
                                            gid,
                                            mname,
                                            ++pos,
                                            DataWorld.getActiveDataSet().getId(),
                                            context.getString(StringResources.meters_per_second),
                                            0L, System
                                                    .currentTimeMillis() / 1000L,
                                            sourceType, "", DataWorld.getColumn(baseGroupId),
                                            DataWorld.getColumn(si.units));

                            String aid = UUID.randomUUID().toString();
                            String did = DataWorld.sessionId;
                            String aname = context
                                    .getString(StringResources.acceleration);
                            DerivativeCalculator dc3 = DataWorld
                                    .addDerivedColumnToAll(
                                            aid,
                                            dFormat,
                                            did,
                                            aname,
                                            ++pos,
                                            DataWorld.getActiveDataSet().getId(),
                                            context.getString(StringResources.meters_per_second_squared),
                                            0L, System
                                                    .currentTimeMillis() / 1000L,
                                            sourceType, "", DataWorld.getColumn(baseGroupId),
                                            dc2);
                            List calced = new LinkedList();
                            calced.add(dc2);
                            calced.add(dc3);
                            // Stored on the entry so that a later unplug with no data can remove
                            // these derived columns too.
                            si.values = calced;
                            newCalcs.put(si.units, calced);
                        }

                        sensorConfigs.put(si.index, si);
                        // pos of sconf will not be dense at this point
                        LogSettings
                                .log(LogCategory.HotSwap,
                                        null,
                                        "new sensor found: " + newSensor
                                                + " on channel " + key);
                    }
                    // The toast is shown only when at least one channel got new columns.
                    if (!newConfigChannels.isEmpty()) {
                        showNotAssociatedToast();
                    }

                    // The merged map goes first, then the derived columns; the second call runs
                    // even when newCalcs is empty.
                    callback.reconcileSensors(sensorConfigs);
                    callback.applyColumnValues(newCalcs);
                } else if (newConfig.isEmpty()) {


                    // With no channels reported, the previous entries are copied back and all of
                    // them, old and already present, are marked invalid, which keeps their columns
                    // but stops live totals.
                    sensorConfigs.putAll(prevConfig);

                    for (SensorColumn2 col : (Collection<SensorColumn2>) sensorConfigs.values()) {
                        col.valid = false;
                    }
                }
            }
        }
    }

    /**
     * With flag false while running, the device is closed through shutDown. Either way all five
     * receivers are unregistered and ready is cleared before the base class stops listening.
     */
    @Override
    public void stopListening(boolean flag) {
        if (running && !flag) {
            // close down device
            LogSettings.log(LogCategory.Ichabod, null, "SHUTTING DOWN SMLQS");
            shutDown();
        }
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(socketConnectedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(brokenConnectionReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceOpenedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dataSetAddedReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sensorFoundReceiver);
        ready = false;
        super.stopListening(flag);
    }


    /**
     * Adds each live value into sampleRate (the running total) for plugged sensors whose calibration is set.
     * Every other entry is reset to null, so an unplugged sensor starts a new total when it
     * returns. The map then goes to the handler to merge.
     */
    @Override
    public synchronized void onDataReady() {
        for (SensorColumn2 theCoolest : (Collection<SensorColumn2>) sensorConfigs.values()) {
            if (theCoolest.probeType.calibration.calibrated && theCoolest.valid) {
                DataColumn2 col = DataWorld.getColumn(theCoolest.units);
                if (theCoolest.sampleRate != null) {
                    theCoolest.sampleRate = col.getLiveValue() + theCoolest.sampleRate;
                } else {
                    theCoolest.sampleRate = col.getLiveValue();
                }
            } else {
                theCoolest.sampleRate = null;
            }
        }
        // mergeUnits receives the live map. Because the method is synchronized on this instance,
        // two data callbacks cannot interleave their updates to the totals.
        callback.mergeUnits(sensorConfigs);
    }

    /**
     * running and ready are set before the full setup path, so isAvailable and requiresLiveReadout
     * are true while columns are being built.
     */
    @Override
    public void setSensor(Sensor2 sensor1, DdsRecord ddsRecord) {
        super.setSensor(sensor1, ddsRecord);
        running = true;
        ready = true;
        resetBoundsIf(sensor1, true);
    }

    /**
     * Marks the connection as running, which makes connect skip new socket attempts, before the
     * base class applies the keep-alive flag.
     */
    @Override
    public void setKeepAlive(boolean flag) {
        running = true;
        super.setKeepAlive(flag);
    }

    /**
     * The callback gets the current map before the base class announces setup.
     */
    @Override
    protected void notifySetup() {
        callback.reconcileSensors(sensorConfigs);
        super.notifySetup();
    }

    /**
     * True only between a successful setup or refresh and the next stopListening.
     */
    @Override
    public boolean isAvailable() {
        return ready;
    }

    /**
     * Live readout is needed exactly while the connection is marked running.
     */
    @Override
    public boolean requiresLiveReadout() {
        return running;
    }

    /**
     * The base class starts collection first; polling is requested only in time mode.
     */
    @Override
    public void startCollection() {
        super.startCollection();
        if (DataWorld.getDataMode().equals(CollectionMode.MODE_TIME)) {
            callback.requestPolling();
        }
    }

    /**
     * The collecting flag is read before the base class stop runs, and beginRecording is requested
     * only for a time-mode run that was collecting.
     */
    @Override
    public void stopCollection() {
        if (collecting && DataWorld.getDataMode().equals(CollectionMode.MODE_TIME)) {
            callback
                    .beginRecording();
        }
        super.stopCollection();
    }

    @Override
    public boolean isCollecting() {
        return collecting;
    }

    /**
     * A finished collection closes the device when it is running and unregisters all receivers.
     */
    @Override
    public void onCollectionFinished() {
        stopListening(false);
    }

    /**
     * Sends a "sourceConnected" broadcast that carries the sensor's Bluetooth device under
     * "extra_ble_device".
     */
    @Override
    protected void notifySourceConnected() {
        Intent intent = new Intent();
        intent.setAction("sourceConnected");
        intent.putExtra("extra_ble_device", getSensor().getDevice());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Shared by the broken-connection and device-closed registrations in registerReceivers.
     */
    private final BroadcastReceiver brokenConnectionReceiver = new DisconnectReceiver(this);

    /**
     * Registered for "DataSetAdded" by resetBoundsIf rather than by registerReceivers.
     */
    private final BroadcastReceiver dataSetAddedReceiver = new SensorUpdateReceiver(this);
}
