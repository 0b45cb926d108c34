/*
 * Runs one Bluetooth LE sensor link as a DataSource. It connects through a GwGattClient, starts
 * and stops sampling by writing GATT characteristics, converts raw two-byte readings with the
 * sensor's calibration, and builds the data set columns, graphs and meter for the sensor. Every
 * GATT request goes through commandQueue, which runs one request at a time: queueOperation
 * appends, postNextCommand issues the head, and dequeueCommand drops the head and issues the next.
 * The lifecycle overrides (attachSource, resetBounds, resetBoundsIf, onSensorBound, setSensor)
 * reload sensorInfo from SensorMapLoader, set axis bounds, set up or reattach the data world and
 * register dataSetReceiver, which stopListening unregisters. Connection, collection and firmware
 * upgrade progress reach the rest of the app as local broadcasts.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.sensor.Sensor2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GwtBleSource extends DataSource {
    /**
     * Filled from the sensor's BluetoothDevice, or set to "" when the sensor has none. connectBle
     * refuses only a null address, so "" still reaches connectWithTimeout.
     */
    String deviceAddress;
    /**
     * Stays null until an attach or reset path assigns it. connectBle, handleDisconnect and
     * handleConnectFailure call equals on it, so one of those paths must run first.
     */
    ConnectionState connectionState;
    private final String logTag = "SMGWT";

    /**
     * Sticky failure flag. Once an error disconnect happens while CONNECTING, later error
     * disconnects report ErrorNeverConnected even from other states. Only the non-connecting
     * branch of handleConnectFailure clears it.
     */
    private boolean neverConnected;
    boolean reconnecting;
    /**
     * Static, so every instance shares it. reattachDataWorld overwrites it with the active data
     * set's column id, and setupDataWorld, onDataReady and the meter all read the shared value.
     */
    static String dataSetId = "101";

    /**
     * True from the point disconnectGatt queues its final write until closeGatt runs.
     * stopListening checks it so that a disconnect already in progress is not started a second
     * time.
     */
    boolean disconnecting;
    /**
     * Holds GattOperation2 entries in issue order. The head stays in the queue while its request
     * is in flight and is removed only by dequeueCommand, so a size of 1 after an add means
     * nothing is running.
     */
    private final Queue commandQueue = new LinkedList();

    String linkId;

    private boolean highVoltage;

    /**
     * Column ids this source fills, in the order time column then data column. clearDataSets walks
     * this list, and both setupDataWorld and reattachDataWorld rebuild it.
     */
    final ArrayList dataSetIds = new ArrayList();
    /**
     * Holds firmware upgrade state. handleDisconnect and notifySourceConnected read its state to
     * choose the status text they broadcast.
     */
    final OadUpgrader2 upgradeManager = new OadUpgrader2(this);

    /**
     * Set when the device reports the expected sensor id and cleared on any mismatch or
     * disconnect. isAvailable returns it.
     */
    boolean dataReady = false;
    boolean idle = true;
    BtaSensor sensorInfo = null;
    /**
     * When true, startInternalCollection goes straight to finishStartingCollection and skips
     * DdsRecordReader2.
     */
    boolean calibrationLoaded;

    /**
     * Created once and reused. Each start installs a fresh DeferredUpdateTask, and stopListening
     * stops it.
     */
    private RepeatingTimer pollTimer;


    DdsRecordReader2 internalCollector;
    /**
     * Holds the last sensor id that did not match sensorInfo.channelId. While it is non-null,
     * getLatestTimestamp reports Long.MAX_VALUE.
     */
    Integer pendingAutoId;


    /**
     * Receives the GATT events for this source. onSinkAttached rebinds it onto any client handed
     * in from outside.
     */
    private final com.bratelix.android.gtmlib.ble.GattClientCallback gattCallback = new GattCallback(this);

    com.bratelix.android.gtmlib.ble.GwGattClient gattClient = null;

    /**
     * Listens for "DataSetAdded" local broadcasts. Several lifecycle paths register it and
     * stopListening unregisters it.
     */
    private final BroadcastReceiver dataSetReceiver = new MessageReceiver(this);

    public GwtBleSource(Context context) {
        super(context);
    }




    private void startPollTimer() {
        // The timer runs only while nothing observes this source. Once observers exist, their
        // updates take its place.
        if ( hasObservers() ) {
            return;
        }

        if ( pollTimer == null ) {
            // Period of 10000 ms. A timer created earlier is reused, not rebuilt.
            pollTimer = new RepeatingTimer(10000L, false);
        }
        pollTimer.setListener(new DeferredUpdateTask(this));
        pollTimer.start();


    }


    private void setupDataWorld() {
        // The page is one past the last column index, so an index of 0 gives the name
        // "<data_set_name> 1". Needs sensorInfo to be set, because channelId is read without a
        // null check.
        int page = getLastColumnIndex();

        String pageName = context.getString(R.string.data_set_name) + " " + (page + 1);
        DataSet pageset = DataWorld.createDataSet("100", pageName, page);
        // Event mode changes three things: the x column is labelled as an event, it uses
        // SensorType.EVENT, and the graph draws points instead of lines.
        boolean event = DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);

        boolean autoSensor = sensorInfo.channelId == 33;

        String timeColumnName = event ? context.getString(R.string.event) : context.getString(R.string.time);
        String timeUnits = context.getString(R.string.time_units);
        String timeFormat = "%.2f";
        // A sensor whose channelId is 33 shows time with 4 decimals instead of 2, except in event
        // mode.
        if ( autoSensor && !event ) {
            timeFormat = "%.4f";
        }
        // The "777" key given here is the one reattachDataWorld later looks up to recover the time
        // column's id.
        DataWorld.addColumnToDataSet(baseGroupId, timeFormat, "777", timeColumnName, Integer.valueOf(0), pageset.getId(), timeUnits, 0L, System.currentTimeMillis() / 1000L, event ? SensorType.EVENT : SensorType.GW_LINK, "");

        String curDataFormat;
        int precision = this.getSensorConfig().precision;
        // A configured precision of 3 gives "%.3f". A value of -1 means none is configured, and
        // the format is then derived from the calibrated range by getDisplayFormat.
        if (-1 != precision) {
            curDataFormat = "%." + precision + "f";
        } else {
            curDataFormat = this.getDisplayFormat();
        }

        String dataColumnName = this.sensorInfo.getLabelForSensor(context, this.getSensorConfig());
        String dataUnits = this.getSensorConfig().description;
        // The "111" key given here is the one reattachDataWorld looks up to recover the data
        // column's id.
        DataWorld.addColumnToDataSet(dataSetId, curDataFormat, "111", dataColumnName, Integer.valueOf(1), pageset.getId(), dataUnits, 0L, System.currentTimeMillis() / 1000L, SensorType.GW_LINK, "");
        DataWorld.colorColumns(context);

        GraphSettings graphSettings = new GraphSettings();
        graphSettings.xLabel = "gwt_graph";
        graphSettings.style = event ? DrawMode.POINTS : DrawMode.LINES;

        graphSettings.xAxis.columnIds = new ArrayList();
        graphSettings.xAxis.columnIds.add(baseGroupId);
        // The x axis spans boundLeft..boundRight, which every attach path sets to 0..30. The y
        // axis spans the sensor config's minValue..maxValue.
        graphSettings.xAxis.min = boundLeft;
        graphSettings.xAxis.max = boundRight;

        graphSettings.yAxis.columnIds = new ArrayList();
        graphSettings.yAxis.columnIds.add(dataSetId);
        graphSettings.yAxis.min = boundBottom;
        graphSettings.yAxis.max = boundTop;
        // Graphs 0 and 1 receive the same settings object.
        DataWorld.setGraph(0, graphSettings);
        DataWorld.setGraph(1, graphSettings);
        DataWorld.addMeter(dataSetId);

        // Cleared first so that a rebuild never leaves ids from an earlier page in the list.
        this.dataSetIds.clear();
        this.dataSetIds.add(baseGroupId);
        this.dataSetIds.add(dataSetId);
    }

    private void reattachDataWorld() {
        // Recovers the column ids from the active data set instead of creating new columns. It
        // needs columns keyed "111" and "777" to exist, because the lookup result is used without
        // a null check.
        dataSetId = DataWorld.getActiveDataSet().findColumnByName("111").getUniqueId();
        baseGroupId = DataWorld.getActiveDataSet().findColumnByName("777").getUniqueId();
        this.dataSetIds.clear();
        this.dataSetIds.add(baseGroupId);
        this.dataSetIds.add(dataSetId);
    }


    private SensorInfo getSensorConfig() {
        // Returns null when no sensor is loaded. Callers such as setupDataWorld and the attach
        // paths dereference the result directly.
        return sensorInfo != null ? sensorInfo.sensorInfo : null;
    }

    final SensorCalibration getCalibration() {
        return sensorInfo != null ? sensorInfo.calibration : null;
    }

    private Double getSlope() {
        // Reads coefficient index 1 as the slope. getThermistorB reads the same index, because
        // linear and thermistor curves share coefficient slots 0 to 2.
        return sensorInfo != null ? Double.valueOf(sensorInfo.calibration.getValue(1).floatValue()) : null;
    }

    private Double getIntercept() {
        // Reads index 0, which is the same slot getThermistorA uses.
        return sensorInfo != null ? Double.valueOf(sensorInfo.calibration.getValue(0).floatValue()) : null;
    }


    private Double getThermistorA() {
        return sensorInfo != null ? Double.valueOf(sensorInfo.calibration.getValue(0).floatValue()) : null;
    }

    private Double getThermistorB() {
        return sensorInfo != null ? Double.valueOf(sensorInfo.calibration.getValue(1).floatValue()) : null;
    }

    private Double getThermistorC() {
        return sensorInfo != null ? Double.valueOf(sensorInfo.calibration.getValue(2).floatValue()) : null;
    }

    double calibrate(double value) {
        if (sensorInfo != null) {
            // For thermistor curves the input is treated as a voltage below a 5.0 supply through a
            // 15000 ohm divider. At 2.5 the resistance is 15000 * 2.5 / 2.5 = 15000, which then
            // goes through 1/(A + B·lnR + C·lnR³) with 273.15 subtracted. Inputs of exactly 0 and
            // 5 skip this branch, because they would take the log of zero or divide by zero.
            if (0.0 != value && 5.0 != value && sensorInfo.calibration.curveType.equals(CurveType.thermistor)) {
                // Steinhart-Hart equation on the thermistor resistance
                double resistance = 15000.0 * value / (5.0 - value);
                double thermA = this.getThermistorA();
                double thermB = this.getThermistorB();
                double thermC = this.getThermistorC();
                double partial = thermA + thermB * Math.log(resistance);
                value = 1.0 / (partial + thermC * Math.pow(Math.log(resistance), 3.0)) - 273.15;
            } else if (sensorInfo.calibration.curveType.equals(CurveType.linear) || sensorInfo.calibration.curveType.equals(CurveType.TypeUndefined)) {
                double slope = this.getSlope();
                double intercept = this.getIntercept();
                double result = slope * value + intercept;
                LogSettings.log(LogCategory.BtaSensor, null, "slope " + slope + " intercept " + intercept + " millivolts " + value + " y=mx+b " + result);
                value = result;
            }
        }

        // Every result, whatever the branch, has getValue() subtracted, or 0 when that value is
        // null.
        return value - (getValue() != null ? getValue().floatValue() : 0.0F);
    }

    double parseVoltage(byte[] data, DataColumn2 column) {
        // The two bytes are swapped into a default big-endian buffer, so data[0] is the low byte
        // and data[1] the high byte. The result is a signed 16-bit value, so data {0x10, 0x00}
        // gives 16.
        int raw = ByteBuffer.wrap(new byte[]{data[1], data[0]}).getShort();

        double millivolts;
        if (!this.highVoltage) {
            // Normal range: raw 16 gives 16 * 2.5036 / 16 = 2.5036 mV, which is returned as
            // 0.0025036.
            millivolts = raw * 2.5036 / 16.0;
        } else {
            LogSettings.log(LogCategory.HiVoltage, null, "applying high voltage byte unpacking formula");
            // High-voltage range: the raw value is shifted down by 16384 and rescaled. For
            // example, raw 16408 gives 24, then 24 * 15.6843 / 24 = 15.6843 mV, returned as
            // 0.0156843.
            raw -= 16384;
            millivolts = raw * 15.6843 / 24.0;
        }

        return millivolts / 1000.0;
    }

    /**
     * Each byte becomes a space followed by its signed decimal value, so {1, -2} gives " 1 -2". A
     * null array gives "". Used only to build log text.
     */
    String bytesToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (null != bytes) {
            for (byte b : bytes) {
                builder.append(" ").append(b);
            }
        }

        return builder.toString();
    }

    void broadcastBatteryLevel(BluetoothGattCharacteristic characteristic) {
        if (null != characteristic) {
            // Format 17 is BluetoothGattCharacteristic.FORMAT_UINT8, so the level is the unsigned
            // first byte of the value.
            int level = characteristic.getIntValue(17, 0);
            Intent intent = new Intent();
            intent.setAction("batteryLevel");
            intent.putExtra("message", level);
            this.broadcast(intent);
        }

    }

    void queueOperation(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, GattOperationType3 type) {
        // Requests made while disconnected are dropped without notice. This keeps the queue from
        // filling with work that no disconnected client could run.
        if (this.gattClient == null || !this.gattClient.isConnected()) {
            return;
        }

        GattOperation2 operation = new GattOperation2(this, characteristic, descriptor, type);
        this.logLink("Adding to queue " + operation.toString());
        this.commandQueue.add(operation);
        // Only the first entry of an empty queue is posted at once. Later entries wait until
        // dequeueCommand removes the one ahead of them.
        if (1 == this.commandQueue.size()) {
            this.postNextCommand();
        }
    }

    void writeFirmware(LedConfig config, boolean flag) {
        if (this.gattClient == null || !this.gattClient.isConnected()) {
            return;
        }

        // Without this service nothing is written and nothing is logged.
        BluetoothGattService service = this.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
        if (null != service) {
            BluetoothGattCharacteristic characteristic;
            // flag false writes the c301 characteristic and flag true writes c300. The LED config
            // bytes are set on the characteristic before the WRITE is queued.
            if (!flag) {
                characteristic = service.getCharacteristic(UUID.fromString("1a97c301-da04-11e2-b53a-00264aa53efc"));
            } else {
                characteristic = service.getCharacteristic(UUID.fromString("1a97c300-da04-11e2-b53a-00264aa53efc"));
            }

            if (null != characteristic) {
                characteristic.setValue(config.getData());
                this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.WRITE);
            } else {
                this.logLink("Couldn't find characteristic for firmware!");
            }
        }
    }

    private void discard(Object message) {
    }

    void broadcastNameChange(String name, boolean error) {
        Intent intent = new Intent();
        intent.setAction("BleNameChange");
        intent.putExtra("error", error);
        // On error the intent carries only the error flag and no name.
        if (!error) {
            intent.putExtra("message", name);
        }

        this.broadcast(intent);
    }

    private boolean writeCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Only stores the value on the local characteristic object. Nothing goes to the device
        // until the WRITE queued afterwards is posted. Callers mostly ignore the returned flag.
        boolean ok = characteristic.setValue(value);
        this.logLink("setValue ok= " + ok + " setting value on " + characteristic.getUuid() + " values " + this.bytesToString(value));
        return ok;
    }

    // Number of decimals needed to show one step of the 12-bit range
    private String getDisplayFormat() {
        // low and high are the calibrated ends of a 0 to 5 input. With calibration that leaves
        // values unchanged and no offset, the step is 5/4096 ≈ 0.00122; log10 of that is about
        // -2.91, which rounds up to 3 and gives "%.3f". A thermistor curve skips its formula at
        // exactly 0 and 5, so it also gets the 5/4096 step. A step of 1 or more, or 0, gives
        // "%.0f".
        double low = this.calibrate(0.0);
        double high = this.calibrate(5.0);
        double step = Math.abs(high - low) / 4096.0;
        int decimals = 0;
        if (step > 0.0 && step < 1.0) {
            decimals = (int)Math.ceil(Math.abs(Math.log10(step)));
        }

        return "%." + decimals + "f";
    }

    /**
     * Returns false when not connected or when autoId is 257 or more. autoId below 20, loaded
     * calibration or attached observers start collection directly. autoId 20..256 hands off to
     * DdsRecordReader2.
     */
    final boolean startInternalCollection() {
        // started is never changed, so both early returns yield true, and false comes only from
        // the disconnected path or an id of 257 or more.
        boolean started = true;
        if (this.gattClient != null && this.gattClient.isConnected()) {
            LogSettings.log(LogCategory.DDSRecord, null, "startInternalCollection autoid: " + this.sensorInfo.channelId);
            if (sensorInfo.channelId < 20 || calibrationLoaded || hasObservers()) {
                this.finishStartingCollection();
                return started;
            }

            if (sensorInfo.channelId < 257) {
                // The reader is kept in internalCollector so that it stays reachable after this
                // method returns.
                this.internalCollector = new DdsRecordReader2(this);
                this.internalCollector.start();
                return started;
            }
        } else {
            Log.w("VST", "Error startInternalCollection gwClient is null or not connected");
        }

        return false;
    }

    /**
     * Acts only when the sensor's auto id is neither a known nor a valid sensor. In
     * that case bounds, gain and calibration come from listener. Needs listener and sensorInfo
     * set.
     */
    private void loadSensorState() {
        // Both the sensor's own auto id and sensorInfo.channelId go through the same hasSensor and
        // isUnsupportedAutoId pair. The second check, on channelId, only decides the flag passed
        // to applyCalibration.
        if (!SensorMapLoader.hasSensor(sensor.getAutoId().intValue(), true) && !SensorMapLoader.isUnsupportedAutoId(sensor.getAutoId().intValue(), true, true)) {
                boundBottom = (double) listener.yMin;
                boundTop = (double) listener.yMax;
                sensorInfo.gain = listener.period;
                sensorInfo.configure(listener.name, listener.getPageUnits(0), listener.sigFigsCount, listener.yMin, listener.yMax, listener.period);
                sensorInfo.calibration.applyCalibration(listener, !SensorMapLoader.hasSensor(sensorInfo.channelId, true) && !SensorMapLoader.isUnsupportedAutoId(sensorInfo.channelId, true, true));
                calibrationLoaded = true;
            }

    }

    final void finishStartingCollection() {
        // Needs a non-null gattClient, since there is no check here. A missing service makes the
        // whole start a silent no-op.
        BluetoothGattService service = this.gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");

        LogSettings.log(LogCategory.Regression, "SJ2", "finish starting collection");

        if (service != null) {
            BluetoothGattCharacteristic periodCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"));
            if (periodCharacteristic != null) {
                // The 4-byte period value is built from SensorUtils.reverseBytes(500) and put into
                // a big-endian buffer. The same encoding is used in disconnectGatt,
                // startCollection and stopCollection.
                ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
                buffer.putInt(SensorUtils.reverseBytes(500));
                byte[] periodBytes = buffer.array();
                LogSettings.log(LogCategory.DDSRecord, null, "requesting ampling period of " + 500 + " with bytes " + this.bytesToString(periodBytes));
                this.writeCharacteristicValue(periodCharacteristic, periodBytes);
                // The period is written and then read back. Both go through the queue, so the read
                // runs only after the write has left the head.
                this.queueOperation(periodCharacteristic, (BluetoothGattDescriptor)null, GattOperationType3.WRITE);
                this.queueOperation(periodCharacteristic, (BluetoothGattDescriptor)null, GattOperationType3.READ);
            }

            BluetoothGattCharacteristic modeCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
            if (modeCharacteristic != null) {
                byte[] mode;
                // The mode byte is 1 for the normal range and 2 for high voltage.
                // stopInternalCollection writes 0 to this same characteristic.
                if (!this.highVoltage) {
                    mode = new byte[]{1};
                    this.writeCharacteristicValue(modeCharacteristic, mode);
                } else {
                    mode = new byte[]{2};
                    this.writeCharacteristicValue(modeCharacteristic, mode);
                }

                this.queueOperation(modeCharacteristic, (BluetoothGattDescriptor)null, GattOperationType3.WRITE);
            }

            BluetoothGattCharacteristic readingCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
            if (readingCharacteristic != null) {
                // Turning on notifications for the reading characteristic comes after the period
                // and mode writes in the queue, so the device is configured before readings are
                // subscribed.
                this.queueOperation(readingCharacteristic, (BluetoothGattDescriptor)null, GattOperationType3.ENABLE_NOTIFICATION);
            } else {
                this.logLink("Error startInternalCollection null == c 1");
            }

            BluetoothGattCharacteristic sensorIdCharacteristic = service.getCharacteristic(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"));
            LogSettings.log(LogCategory.Regression, "SJ2", "enabling sensor id, ");

            if (sensorIdCharacteristic != null) {
                LogSettings.log(LogCategory.Regression, "SJ2", "enabling sensor id, " + sensorIdCharacteristic.toString() );
                // Sensor id notifications are subscribed last. Mismatches they report reach
                // notifySensorIdChanged.
                this.queueOperation(sensorIdCharacteristic, (BluetoothGattDescriptor)null, GattOperationType3.ENABLE_NOTIFICATION);
            } else {
                LogSettings.log(LogCategory.Regression, "SJ2", "enabling sensor id, NULL");
            }
        }

    }

    private boolean stopInternalCollection() {
        // stopped becomes true only when both the mode characteristic and the reading
        // characteristic are found and their requests are queued.
        boolean stopped = false;
        if (this.gattClient == null || !this.gattClient.isConnected() ) {
            this.logLink("stopInternal gwClient && gwClient.isConnected() " + (this.gattClient != null ? Boolean.valueOf(this.gattClient.isConnected()) : null));
        } else {
            BluetoothGattService gatlingService = this.gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
            if (null == gatlingService) {
                this.logLink("stopInternal ctrl == null");
            } else {
                BluetoothGattCharacteristic shutdownCharacteristic = gatlingService.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
                if (null == shutdownCharacteristic) {
                    this.logLink("stopInternal c2 == null");
                } else {
                    // Writing 0 to the mode characteristic is queued before notifications are
                    // disabled, so the device stops sampling before the subscription ends.
                    this.writeCharacteristicValue(shutdownCharacteristic, new byte[]{0});
                    this.queueOperation(shutdownCharacteristic, (BluetoothGattDescriptor) null, GattOperationType3.WRITE);
                    BluetoothGattCharacteristic readingCharacteristic = gatlingService.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
                    if (null != readingCharacteristic) {
                        this.queueOperation(readingCharacteristic, (BluetoothGattDescriptor) null, GattOperationType3.DISABLE);
                        stopped = true;
                    } else {
                        this.logLink("stopInternal c1 == null");
                    }
                }
            }
        }
        // A failed stop leaves collectionNotified true, and a successful one clears it.
        this.collectionNotified = !stopped;
        return stopped;
    }

    final void dequeueCommand() {
        // Calling this on an empty queue does nothing, so an extra completion cannot remove an
        // entry that belongs to another request.
        if (!this.commandQueue.isEmpty()) {
            this.logLink("Removing from queue " + ((GattOperation2)this.commandQueue.remove()).toString());
            this.postNextCommand();
        }
    }

    private void postNextCommand() {
        if (!this.commandQueue.isEmpty()) {
            // element() peeks without removing, so the request stays at the head while it runs.
            GattOperation2 operation = (GattOperation2)this.commandQueue.element();
            this.logLink("posting event " + operation.toString());
            boolean ok;
            switch (operation.operationType) {
                case READ:
                    ok = this.gattClient.readCharacteristic(operation.characteristic);
                    this.logLink("gatt.readCharacteristic ok= " + ok);
                    // A read or write the client refuses to start is dropped at once and the next
                    // request is posted. Because dequeueCommand calls back into this method, a run
                    // of refusals is skipped in turn until one starts or the queue is empty.
                    if (!ok) { this.dequeueCommand(); }
                    break;
                case WRITE:
                    ok = this.gattClient.writeCharacteristic(operation.characteristic);
                    this.logLink("gatt.writeCharacteristic ok= " + ok);
                    if (!ok) { this.dequeueCommand(); }
                    break;
                case ENABLE_NOTIFICATION:
                    ok = this.gattClient.setNotification(operation.characteristic, true);
                    if ( operation.characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                        this.discard("gatt.setCharacteristicNotification(true) block request ok= " + ok);
                    }
                    this.logLink("gatt.setCharacteristicNotification(true) ok= " + ok);
                    // The descriptor with UUID 0x2902 is the standard client configuration
                    // descriptor. The follow-up DESCRIPTOR_ENABLE is added at the tail, after any
                    // requests already waiting. This entry is then removed without waiting for a
                    // callback, and that removal posts the next head.
                    BluetoothGattDescriptor enableDescriptor = operation.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    this.queueOperation((BluetoothGattCharacteristic)null, enableDescriptor, GattOperationType3.DESCRIPTOR_ENABLE);
                    this.dequeueCommand();
                    break;
                case ENABLE_INDICATION:
                    ok = this.gattClient.setNotification(operation.characteristic, true);
                    // 32 is BluetoothGattCharacteristic.PROPERTY_INDICATE. The check only affects
                    // logging, and the descriptor is set for indications either way.
                    if ((operation.characteristic.getProperties() & 32) != 0) {
                        LogSettings.log(LogCategory.HiVoltage, null, "this is a indication characteristic");
                    }

                    LogSettings.log(LogCategory.HiVoltage, null, "gatt.setCharacteristicNotification for indication(true) ok= " + ok);
                    BluetoothGattDescriptor indicationDescriptor = operation.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    this.queueOperation((BluetoothGattCharacteristic)null, indicationDescriptor, GattOperationType3.DESCRIPTOR_INDICATION);
                    this.dequeueCommand();
                    break;
                case DISABLE:
                    // Turning off notifications mirrors the enable path: the local subscription is
                    // changed, a DESCRIPTOR_DISABLE is added at the tail, and this entry is
                    // removed at once.
                    ok = this.gattClient.setNotification(operation.characteristic, false);
                    this.logLink("gatt.setCharacteristicNotification(false) ok= " + ok);
                    BluetoothGattDescriptor disableDescriptor = operation.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    this.queueOperation((BluetoothGattCharacteristic)null, disableDescriptor, GattOperationType3.DESCRIPTOR_DISABLE);
                    this.dequeueCommand();
                    break;
                case DESCRIPTOR_ENABLE:
                    operation.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // A descriptor write that starts stays at the head until its completion
                    // removes it. One that fails to start is dropped here.
                    boolean enableOk = this.gattClient.writeDescriptor(operation.descriptor);
                    this.logLink("gatt.writeDescriptor(enable) ok= " + enableOk);
                    if (!enableOk) { this.dequeueCommand(); }
                    break;
                case DESCRIPTOR_INDICATION:
                    operation.descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    boolean indicationOk = this.gattClient.writeDescriptor(operation.descriptor);
                    LogSettings.log(LogCategory.HiVoltage, null, "gatt.writeDescriptor() ok= " + indicationOk);
                    this.logLink("gatt.writeDescriptor(enable) ok= " + indicationOk);
                    if (!indicationOk) { this.dequeueCommand(); }
                    break;
                case DESCRIPTOR_DISABLE:
                    operation.descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    boolean disableOk = this.gattClient.writeDescriptor(operation.descriptor);
                    this.logLink("gatt.writeDescriptor(disable) ok= " + disableOk);
                    if (!disableOk) { this.dequeueCommand(); }
                    break;
                default:
                    break;
            }
        }

    }

    final void clearDataSets() {
        // Blanks the live value of each tracked column, skipping ids that no longer resolve. The
        // live readout for linkId is then refreshed once, after all columns are cleared.
        for (String columnId : (ArrayList<String>) dataSetIds) {
            DataColumn2 column = DataWorld.getColumn(columnId);
            if (column != null) {
                column.setLiveValue((Double) null);
            }
        }
        this.notifyLiveReadout(this.linkId);
    }

    final void closeGatt() {
        // Needs a non-null gattClient. The disconnecting flag is cleared here, ending the window
        // that disconnectGatt opened.
        this.gattClient.disconnect();
        this.disconnecting = false;
    }

    final void broadcastCollectionStarted() {
        // Clears sampleStartTime and records the start time, then broadcasts. Needs getSensor() to
        // be non-null, since its device is read without a check.
        this.sampleStartTime = 0L;
        this.collectionStartMillis = System.currentTimeMillis();
        this.collectionActive = true;
        Intent intent = new Intent();
        intent.setAction("collectionStarted");
        intent.putExtra("extra_ble_device", this.getSensor().getDevice());
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    void broadcastFirmwareVersion(BluetoothGattCharacteristic characteristic) {
        // The value is read as a string from offset 0. The same pattern is used for hardware
        // version, model number and serial number, and each goes out under its own action name.
        String version = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("firmwareVersion");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }

    void logLink(Object str) {
        LogSettings.log(LogCategory.Link, "LINK", str.toString());
    }

    void logOad(Object str) {
        LogSettings.log(LogCategory.Oad, "OAD", str.toString());
    }

    void readSensorId(String hostName) {
        // Reaches the base class notifyCollectionStarted directly. This class's own override of
        // that method only triggers a sensor id read.
        super.notifyCollectionStarted(hostName);
    }

    void broadcastHardwareVersion(BluetoothGattCharacteristic characteristic) {
        String version = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("hardwareVersion");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }

    void handleDisconnect(boolean errorOccurred) {
        // Pending requests are dropped before any notification is sent, so nothing queued earlier
        // is posted against a closed link.
        if (this.sensorInfo != null) {
            this.sensorInfo.reset();
        }

        this.commandQueue.clear();
        String status = null;
        if (errorOccurred) {
            // An error while still CONNECTING, or any later error once neverConnected is set,
            // reports ErrorNeverConnected.
            if (connectionState.equals(ConnectionState.CONNECTING) || this.neverConnected) {
                this.neverConnected = true;
                status = "ErrorNeverConnected";
            }

            // This check runs after the one above, so an error while CONNECTED overrides it. The
            // status is ErrorDisconnected, or GWFirmwareUpgradeCompleted when the upgrader is
            // waiting for this disconnect, or ErrorDisconnectedWhileUpgrading during any other
            // upgrade state. A disconnect without an error sends a null status.
            if (connectionState.equals(ConnectionState.CONNECTED)) {
                status = "ErrorDisconnected";
                if (this.upgradeManager.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
                    status = "GWFirmwareUpgradeCompleted";
                } else if (!this.upgradeManager.state.equals(UpgradeState.STATE_NOT_UPGRADING)) {
                    status = "ErrorDisconnectedWhileUpgrading";
                }
            }
        }

        this.notifySourceDisconnected(status);
        // The state becomes DISCONNECTED before stopCollection runs. That makes
        // requiresLiveReadout false, so stopCollection only updates flags and broadcasts, and
        // queues no writes to the gone device.
        this.connectionState = ConnectionState.DISCONNECTED;
        this.stopCollection();
        this.idle = true;
        this.dataReady = false;
        this.closeConnection();
    }

    void broadcastModelNumber(BluetoothGattCharacteristic characteristic) {
        String model = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("modelNumber");
        intent.putExtra("message", model);
        this.broadcast(intent);
    }

    private void handleConnectFailure(boolean error) {
        // A failure while still CONNECTING tears down at once through handleDisconnect. In any
        // other state the link is closed in the normal way through disconnectGatt.
        if (connectionState.equals(ConnectionState.CONNECTING)) {
            logLink("got disconnect while connecting. error? " + error + "  current state:");
            if (gattClient != null) {
                if (gattClient.isConnected()) {
                    LogSettings.log(LogCategory.Pyranometer, null, "got disconnect while connecting. error? " + error + "  current state:");
                    this.gattClient.disconnect();
                }
            }

            this.handleDisconnect(error);
        } else {
            this.neverConnected = false;
            this.disconnectGatt();
        }

    }

    void broadcastSerialNumber(BluetoothGattCharacteristic characteristic) {
        String serial = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("serialNumber");
        intent.putExtra("message", serial);
        this.broadcast(intent);
    }

    void broadcastUpgradeProgress(boolean error) {
        Intent intent = new Intent();
        intent.setAction("GWFirmwareUpgradeProgress");
        // Progress comes from upgradeManager.getProgress(). The error extra is added only when
        // true, so receivers must treat a missing extra as no error.
        intent.putExtra("message", this.upgradeManager.getProgress());
        if (error) {
            intent.putExtra("error", true);
        }

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public UpgradeState getUpgradeState() {
        return this.upgradeManager.state;
    }

    @Override
    public Object getExtra() {
        // Needs a non-null gattClient, since there is no null check.
        return this.gattClient.getDevice();
    }

    @Override
    public void onReady() {
        // Queues a read of the sensor id characteristic. Neither the service nor the
        // characteristic is checked for null.
        BluetoothGattService service = this.gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"));
        this.queueOperation( characteristic, (BluetoothGattDescriptor)null, GattOperationType3.READ);
    }

    @Override
    public BtaSensor getSpec() {
        return this.sensorInfo;
    }

    @Override
    protected com.bratelix.android.gtmlib.ble.GwGattClient getDataSink() {
        return this.gattClient;
    }

    public boolean connectBle() {
        // Returns true only when connectWithTimeout refuses to start. A missing address, a state
        // other than DISCONNECTED, or a started attempt all return false.
        boolean resolution = false;
        if (this.deviceAddress == null) {
            Log.w(this.logTag, "address is not set for ble pairing");
        } else if (!this.connectionState.equals(ConnectionState.DISCONNECTED)) {
            Log.w(this.logTag, "please disconnect and close() the device connection gatt before connecting to a new device");
        } else if (this.gattClient.connectWithTimeout(this.deviceAddress, 6000L)) {
            this.logLink("CONNECTING");
        } else {
            this.logLink("FAILED TO CONNECTING");
            this.collectionNotified = false;
            resolution = true;
        }

        return resolution;
    }

    public void disconnectGatt() {
        LogSettings.log(LogCategory.Pyranometer, null, "disconnect()");
        // Readings are marked unavailable before anything else, even when no connection is open.
        this.dataReady = false;
        if (this.gattClient != null && this.gattClient.isConnected()) {
            // Stopping collection is only queued. It is followed by a final period write of 500,
            // and that queue is what runs before the link closes.
            if (!this.stopInternalCollection()) {
                this.logLink("Problem stopping internal data collection");
            }

            this.disconnecting = true;
            ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            buffer.putInt(SensorUtils.reverseBytes(500));
            LogSettings.log(LogCategory.DDSRecord, null, "requesting ampling period of " + 500 + " with bytes " + this.bytesToString(buffer.array()));
            BluetoothGattService service = this.gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"));
                this.writeCharacteristicValue(characteristic, buffer.array());
                this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.WRITE);
            }
        } else {
            Log.w(this.logTag, "gatt client not paired");
        }

    }

    /**
     * close runs when a gatt exists and it is either still open or has no observers. The queue is
     * always cleared.
     */
    public void closeConnection() {
        // Clearing the queue and resetting the state happen even when the gatt is left open.
        if (this.gattClient.hasGatt() && (!this.gattClient.isClosed() || !this.hasObservers())) {
            this.gattClient.close();
        }

        this.commandQueue.clear();
        this.connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * connectBle runs only when the sensor has a device. super.onSensorAttached runs after the
     * connection has started.
     */
    @Override
    public void onSensorAttached(Sensor2 sensor) {
        // linkId is taken from the host name whether or not a device is present.
        this.linkId = sensor.getHostName();
        BluetoothDevice device = sensor.getDevice();
        if (device != null) {
            this.deviceAddress = device.getAddress();
            this.upgradeManager.deviceAddress = this.deviceAddress;
            this.connectBle();
        }

        super.onSensorAttached(sensor);
    }

    @Override
    public void addObserver(Sensor2 sensor, com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver sensorObserver) {
        super.addObserver(sensor, sensorObserver);
        // Each added observer runs the full reset. That reloads sensorInfo, replaces gattClient
        // with a new one, rebuilds the data world and registers the receiver again.
        this.resetBoundsIf(sensor, true);
    }

    @Override
    public void attachSource(Sensor2 newSensor, DataSource oldSource) {
        super.attachSource(newSensor, oldSource);
        // A sensor without a device leaves the address as "", which connectBle does not reject.
        this.deviceAddress = newSensor.getDevice() != null ? newSensor.getDevice().getAddress() : "";
        this.connectionState = ConnectionState.DISCONNECTED;
        this.sensorInfo = SensorMapLoader.getAnalogSensor(newSensor.getAutoId().intValue(), true);
        this.linkId = newSensor.getHostName();
        // The high-voltage range is only switched on here, never off. Only resetBoundsIf switches
        // it back off. Needs a non-null sensorInfo from SensorMapLoader.
        if (this.sensorInfo.name.equals("30VP") || this.sensorInfo.name.equals("VP")) {
            this.highVoltage = true;
        }

        boundLeft = 0.0;
        boundRight = 30.0;
        boundBottom = (double) this.getSensorConfig().minValue;
        boundTop = (double) this.getSensorConfig().maxValue;
        LogSettings.log(LogCategory.WhistlePunk, "SJ", "HELLO! " + this);
        // gattClient must exist before onSensorAttached, whose connectBle uses it. The DISCONNECTED
        // state set above lets connectBle's check pass.
        this.gattClient = new com.bratelix.android.gtmlib.ble.GwGattClient(this.context, this.gattCallback);
        this.onSensorAttached(newSensor);
        // The poll timer starts after the connection attempt. Its own guard skips the start when
        // observers exist.
        this.startPollTimer();
        // Assumes columns keyed "111" and "777" already exist in the active data set, because
        // reattachDataWorld does not create them.
        this.reattachDataWorld();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetReceiver, new IntentFilter("DataSetAdded"));

    }

    @Override
    public void resetBounds(Sensor2 newSensor, DdsRecord oldSensor) {
        super.resetBounds( newSensor, oldSensor);
        // The record passed in becomes the listener that loadSensorState reads bounds, gain and
        // calibration from.
        this.listener = oldSensor;
        // Setting this before loadSensorState makes a later startInternalCollection take the
        // direct path.
        this.calibrationLoaded = true;
        this.deviceAddress = newSensor.getDevice() != null ? newSensor.getDevice().getAddress() : "";
        this.linkId = newSensor.getHostName();
        this.connectionState = ConnectionState.CONNECTED;
        this.sensorInfo = SensorMapLoader.getAnalogSensor(newSensor.getAutoId().intValue(), true);
        this.idle = false;
        this.loadSensorState();
        this.startPollTimer();
        // Without a parent source, fresh columns and graphs are built. With one, the columns
        // already in the active data set are reused.
        if (this.parentSource == null) {
            LogSettings.log(LogCategory.Reconnect, null, "setting up data world");
            this.setupDataWorld();
        } else {
            LogSettings.log(LogCategory.Reconnect, null, "RECONNECTING data world");
            this.reattachDataWorld();
        }

        // Collection is configured at once. Unlike startInternalCollection, there is no connection
        // check, so gattClient must be ready.
        this.finishStartingCollection();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    public void resetBoundsIf(Sensor2 newSensor, boolean setUp) {
        super.resetBoundsIf( newSensor, setUp);
        this.deviceAddress = newSensor.getDevice() != null ? newSensor.getDevice().getAddress() : "";
        // Resets to DISCONNECTED and creates a new client, so whatever gattClient held before is
        // simply replaced.
        this.connectionState = ConnectionState.DISCONNECTED;
        this.sensorInfo = SensorMapLoader.getAnalogSensor(newSensor.getAutoId().intValue(), true);
        if (this.sensorInfo == null) {
            LogSettings.log(LogCategory.WhistlePunk, "SJ", "bta Sensor null auto id " + newSensor.getAutoId());
        }

        // Cleared first so a switch from a high-voltage sensor to another one does not keep the
        // high-voltage byte formula.
        this.highVoltage = false;
        if (this.sensorInfo != null && (this.sensorInfo.name.equals("30VP") || this.sensorInfo.name.equals("VP"))) {
            this.highVoltage = true;
        }

        boundLeft = 0.0;
        boundRight = 30.0;
        // This runs even when sensorInfo was logged as null above, so getSensorConfig() returns
        // null and the bound lines fail.
        boundBottom = (double) this.getSensorConfig().minValue;
        boundTop = (double) this.getSensorConfig().maxValue;
        LogSettings.log(LogCategory.WhistlePunk, "SJ", "src gwl init  " + this);
        this.gattClient = new com.bratelix.android.gtmlib.ble.GwGattClient(this.context, this.gattCallback);
        if (!this.hasObservers()) {
            this.startPollTimer();
        }

        // Only a setUp of true builds columns and graphs. notifySetupComplete is called either
        // way.
        if (setUp) {
            this.setupDataWorld();
        }

        this.notifySetupComplete();

        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    protected synchronized void onSinkAttached(com.bratelix.android.gtmlib.ble.GwGattClient dataSink) {
        this.gattClient = dataSink;
        // The sink from outside becomes the client, and its callbacks are pointed at this source's
        // gattCallback so events land here.
        this.gattClient.setCallbacks(this.context, this.gattCallback);
    }

    @Override
    protected void notifySensorIdChanged(Integer autoId, boolean changed) {
        // A match marks data as ready and clears any pending id. A mismatch stops an active
        // collection, blanks the live values, and holds the id in pendingAutoId. The base class is
        // notified in both cases.
        if (autoId.intValue() == this.sensorInfo.channelId) {
            this.pendingAutoId = null;
            this.dataReady = true;
        } else {
            this.pendingAutoId = autoId;
            this.dataReady = false;
            if (this.collecting) {
                this.stopCollection();
            }

            this.clearDataSets();
        }

        super.notifySensorIdChanged(autoId, changed);
    }

    @Override
    public void onNamedValue(String name, String value) {
        this.upgradeManager.startUpgrade(name, value);
    }

    @Override
    public void stopListening(boolean keepConnection) {
        super.stopListening( keepConnection);
        if (!keepConnection) {
            // When the link is not kept, a link that is connecting or connected is torn down
            // unless a disconnect is already under way. The connection is closed only when no
            // observers remain.
            if (connectionState != ConnectionState.DISCONNECTED && !this.disconnecting) {
                this.handleConnectFailure(false);
            }

            if (!this.hasObservers()) {
                this.closeConnection();
            }
        }

        // The timer and the receiver are released whether or not the connection is kept.
        if (this.pollTimer != null) {
            this.pollTimer.stop();
        }

        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.dataSetReceiver);
    }

    @Override
    public void onDataReady() {
        DataColumn2 dataColumn = DataWorld.getColumn(dataSetId);
        // Live values add up in cachedValue. With cachedValue 1.5 and a live value of 2.0 the
        // result is 3.5. A null cachedValue starts from the live value.
        if ( this.cachedValue != null) {
            this.cachedValue = (
                    dataColumn.getLiveValue() + this.cachedValue);
        } else {
            this.cachedValue = (
                    dataColumn.getLiveValue());
        }
    }

    @Override
    public void onSensorBound(Sensor2 newSensor) {
        LogSettings.log(LogCategory.BtaSensor, null, "recreating a gw link conn");
        // Calls the base resetBoundsIf, not this class's override, so no new gattClient is created
        // and the existing client stays in place.
        super.resetBoundsIf(newSensor, true);
        this.idle = false;
        this.deviceAddress = newSensor.getDevice() != null ? newSensor.getDevice().getAddress() : "";
        this.linkId = newSensor.getHostName();
        // The link is assumed to be connected already. No connect attempt is made on this path.
        this.connectionState = ConnectionState.CONNECTED;
        this.sensorInfo = SensorMapLoader.getAnalogSensor(newSensor.getAutoId().intValue(), true);
        if (this.sensorInfo.name.equals("30VP") || this.sensorInfo.name.equals("VP")) {
            this.highVoltage = true;
        }

        boundLeft = 0.0;
        boundRight = 30.0;
        boundBottom = (double) this.getSensorConfig().minValue;
        boundTop = (double) this.getSensorConfig().maxValue;
        this.startPollTimer();
        this.setupDataWorld();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    public void setSensor(Sensor2 newSensor, DdsRecord oldSensor) {
        super.setSensor(newSensor, oldSensor);
        // Like resetBounds, but it always builds a fresh data world, marks data ready at once, and
        // does not queue finishStartingCollection.
        this.listener = oldSensor;
        this.calibrationLoaded = true;
        this.deviceAddress = newSensor.getDevice() != null ? newSensor.getDevice().getAddress() : "";
        this.linkId = newSensor.getHostName();
        this.connectionState = ConnectionState.CONNECTED;
        this.sensorInfo = SensorMapLoader.getAnalogSensor(newSensor.getAutoId().intValue(), true);
        this.idle = false;
        this.connectionState = ConnectionState.CONNECTED;
        this.loadSensorState();
        this.startPollTimer();
        this.setupDataWorld();
        this.dataReady = true;
        this.idle = false;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    protected void notifyCollectionStarted(String message) {
        // Replaces the base behaviour. It only sets reconnecting and queues a sensor id read,
        // while readSensorId is what reaches the base method.
        this.reconnecting = true;
        this.onReady();
    }

    @Override
    public void onHostName(String name) {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                // Uses the platform default charset. Names up to 19 bytes get a trailing 0, so
                // "Lab1" becomes 5 bytes. Longer names are skipped with no broadcast.
                byte[] nameBytes = name.getBytes();
                if (characteristic != null && nameBytes.length <= 19) {
                    // device name is written null-terminated
                    byte[] terminated = new byte[nameBytes.length + 1];
                    System.arraycopy(nameBytes, 0, terminated, 0, nameBytes.length);
                    terminated[terminated.length - 1] = 0;
                    // When the value cannot be stored locally, an error is broadcast and nothing
                    // is queued. A successful write gets no broadcast here.
                    if (characteristic.setValue(terminated)) {
                        this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.WRITE);
                    } else {
                        this.broadcastNameChange( null, true);
                    }

                }
            } else {
                // A missing service is reported as a name-change error. A missing characteristic
                // or a name that is too long is not reported.
                this.broadcastNameChange( null, true);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return this.dataReady;
    }

    @Override
    public boolean requiresLiveReadout() {
        // CONNECTED is the only state that asks for live readout. stopCollection uses this to
        // decide whether to queue device writes.
        return this.connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public Long getLatestTimestamp() {
        // While a mismatched sensor id is pending, Long.MAX_VALUE takes the place of the base
        // timestamp.
        return null ==
                this.pendingAutoId ? super.getLatestTimestamp() : Long.valueOf(Long.MAX_VALUE);
    }

    @Override
    public void startCollection() {
        // Only the first call after a stop does anything, because collecting is set before any
        // device work.
        if (!this.collecting) {
            this.collecting = true;
            int periodMillis = 500;
            // The gain is floored at 0.05 and scaled by 1000. A gain of 0.1 gives 100, and 0.01 is
            // clamped to 50. Needs a non-null sensorInfo.
            Float period = Math.max(0.05F, this.sensorInfo.gain);
            if (null != period) {
                periodMillis = (int)(1000.0F * period.floatValue());
            }

            ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            buffer.putInt(SensorUtils.reverseBytes(periodMillis));
            LogSettings.log(LogCategory.WhistlePunk, null, "requesting ampling period of " + periodMillis + " with bytes " + this.bytesToString(buffer.array()));
            // Without the service, collecting stays true but no period is written.
            BluetoothGattService service = this.gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"));
                this.writeCharacteristicValue(characteristic, buffer.array());
                this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.WRITE);
            }

        }
    }

    @Override
    public void stopCollection() {
        if (this.collecting) {
            this.collecting = false;
            this.collectionActive = false;
            // Device writes are queued only while CONNECTED: the period returns to 500 and the
            // sensor id is read again. The collectionStopped broadcast is sent in every case once
            // collecting was true.
            if (this.requiresLiveReadout()) {
                ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
                buffer.putInt(SensorUtils.reverseBytes(500));
                LogSettings.log(LogCategory.DDSRecord, null, "requesting ampling period of " + 500 + " with bytes " + this.bytesToString(buffer.array()));
                BluetoothGattService service = this.gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
                // Here neither the service nor the characteristic is checked for null, unlike
                // startCollection.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"));
                this.writeCharacteristicValue(characteristic, buffer.array());
                this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.WRITE);
                characteristic = service.getCharacteristic(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"));
                this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.READ);
            }

            Intent intent = new Intent();
            intent.setAction("collectionStopped");
            intent.putExtra("extra_ble_device", this.getSensor().getDevice());
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }
    }

    @Override
    public boolean isCollecting() {
        return this.collecting;
    }

    @Override
    public void onCollectionFinished() {
        // Called with no error. A link still CONNECTING is torn down, and any other state goes
        // through the normal disconnectGatt path.
        this.handleConnectFailure(false);
    }

    @Override
    protected void notifySourceConnected() {
        Intent intent = new Intent();
        intent.setAction("sourceConnected");
        intent.putExtra("extra_ble_device", this.getSensor().getDevice());
        // The completion message is attached only when the upgrader is waiting for this reconnect.
        // Any other reconnect sends sourceConnected with no message.
        if (this.upgradeManager.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
            intent.putExtra("message", "GWFirmwareUpgradeCompleted");
        }

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onAttach() {
        // Queues one read from the 0x180a service only when connected and both the service and
        // characteristic are found. onDetach and onRelease follow the same pattern with other
        // characteristics.
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                if (null != characteristic) {
                    this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.READ);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                if (null != characteristic) {
                    this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.READ);
                }
            }
        }
    }

    @Override
    public void onRelease() {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"));
                if (null != characteristic) {
                    this.queueOperation(characteristic, (BluetoothGattDescriptor)null, GattOperationType3.READ);
                }
            }
        }

    }

    @Override
    public void onEnable() {

        // Reads one characteristic of the 0x180f service. The value reaches listeners only through
        // the GATT callback that the read triggers.
        if (gattClient != null && gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180f-0000-1000-8000-00805f9b34fb");
            if (null != service) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                if (null != characteristic) {
                    this.queueOperation(characteristic, (BluetoothGattDescriptor) null, GattOperationType3.READ);
                }
            }
        }
    }

    @Override
    public void onDisable() {
        // There is no connection check here, but queueOperation drops the read when the client is
        // not connected.
        if (this.gattClient != null) {
            BluetoothGattService service = this.gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            this.logLink("requesting serial num");
            if (service != null) {
                this.logLink("got service");
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"));
                if (characteristic != null) {
                    this.logLink("got characteristic");
                    this.queueOperation( characteristic, (BluetoothGattDescriptor)null, GattOperationType3.READ);
                } else {
                    this.logLink("Couldn't find characteristic for firmware!");
                }
            }
        }

    }

    @Override
    public void onResumeSource() {
        LedConfig config = new LedConfig(this, 500, 50, 9);
        // flag false sends this LED config to the c301 characteristic.
        this.writeFirmware( config, false);
    }

    @Override
    public void onShutdown() {
        // Resets the upgrade state held by upgradeManager. Connection state is left as it is.
        this.upgradeManager.reset();
    }

}
