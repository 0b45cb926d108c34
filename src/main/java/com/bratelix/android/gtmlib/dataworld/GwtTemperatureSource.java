/*
 * Manages a Bluetooth LE temperature sensor through a GwGattClient, sets up a time column and a
 * temperature column with a graph and a meter in DataWorld, and converts two-byte raw readings
 * into temperatures in each column's units. GATT reads, writes and notification changes all pass
 * through one FIFO queue, so only one asynchronous GATT request is in flight at a time:
 * enqueueOperation starts the queue when it was empty, and dequeueAndContinue advances it. The
 * lifecycle overrides (attachSource, resetBoundsIf, setSensor, stopListening) reset the device
 * address, connection state and graph bounds, and register or unregister the data-set receiver.
 * The disconnect paths clear the queue and report a reason, and device details are announced as
 * intents.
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
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.ble.GattClientCallback;
import com.bratelix.android.gtmlib.ble.GwGattClient;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Requires API level 18, the first Android level with the BluetoothGatt client classes used
 * throughout. The gattClient field may be replaced by attachSource, resetBoundsIf or
 * onSinkAttached, so every GATT step reads it again rather than keeping a copy.
 */
@TargetApi(18)
public class GwtTemperatureSource extends DataSource {
    /**
     * Static, so every instance shares it. setupDataSets adds a column under this id, and
     * loadDataSetIds overwrites it with the unique id found in the active data set.
     */
    static String temperatureSetId = "101";
    /**
     * Holds the tracked column ids, with the time column first and the temperature column second.
     * resetDataSets walks this list to clear live values.
     */
    final ArrayList dataSetIds = new ArrayList();
    final FirmwareUpgrader2 firmwareUpgrader = new FirmwareUpgrader2(this);
    /**
     * Reported by isAvailable. Only setSensor sets it true; stopCollection2 and handleDisconnect
     * set it false.
     */
    boolean available = false;
    boolean disconnected = true;
    String deviceAddress;
    ConnectionState connectionState;
    GwGattClient gattClient = null;
    String sourceName;
    private final String logTag = "SMGWT";
    private RepeatingTimer pollTimer;
    /**
     * Once set by an error disconnect during CONNECTING, later error disconnects also report
     * ErrorNeverConnected. It is cleared only in the non-connecting branch of
     * handleConnectFailure.
     */
    private boolean connectFailed;
    /**
     * The head entry is the request in progress. Entries are removed only by dequeueAndContinue,
     * or all at once by clear() on disconnect.
     */
    private final Queue operationQueue = new LinkedList();
    private final BroadcastReceiver dataSetAddedReceiver = new MessageReceiver2(this);
    private final GattClientCallback gattCallback = new GattCallback2(this);

    public GwtTemperatureSource(Context context) {
        super(context);
    }

    /**
     * Polling runs only while the source has no observers. The timer is created once with a 10000
     * ms period and reused, with a fresh DeferredUpdate listener attached on each start.
     */
    private void startPolling() {
        if (!hasObservers()) {
            if (this.pollTimer == null) {
                this.pollTimer = new RepeatingTimer(10000L, false);
            }

            this.pollTimer.setListener(new DeferredUpdate(this));
            this.pollTimer.start();
        }
    }

    /**
     * Builds a new data set named from the last column index plus one, so index 2 gives "<data set
     * name> 3". It then adds the time or event column and the temperature column, applies colours,
     * and installs graph 0 and a meter for the temperature column.
     */
    private void setupDataSets() {
        int columnIndex = this.getLastColumnIndex();
        DataSet dataSet = DataWorld.createDataSet("100", this.context.getString(StringResources.data_set_name) + " " + (columnIndex + 1), columnIndex);
        // In event mode the first column is labelled as an event and typed SensorType.EVENT
        // instead of SensorType.GWT.
        boolean eventMode = DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);
        String timeUnits = this.context.getString(StringResources.time_units);
        SensorType sensorType = SensorType.GWT;
        String timeName = eventMode ? this.context.getString(StringResources.event) : this.context.getString(StringResources.time);
        DataWorld.addColumnToDataSet(this.baseGroupId, "%.1f", "777", timeName, Integer.valueOf(0), dataSet.getId(), timeUnits, 0L, System.currentTimeMillis() / 1000L, eventMode ? SensorType.EVENT : sensorType, "");
        String temperatureName = this.context.getString(StringResources.temperature);
        String temperatureUnits = this.context.getString(StringResources.temperature_units_default);
        DataWorld.addColumnToDataSet(temperatureSetId, "%.1f", "111", temperatureName, Integer.valueOf(1), dataSet.getId(), temperatureUnits, 0L, System.currentTimeMillis() / 1000L, sensorType, "");
        DataWorld.colorColumns(this.context);
        GraphSettings graphSettings = new GraphSettings();
        graphSettings.id = "gwt_graph";
        // Time mode draws connected lines. Any other mode draws separate points.
        graphSettings.style = DataWorld.getDataMode().equals(CollectionMode.MODE_TIME) ? DrawMode.LINES : DrawMode.POINTS;
        graphSettings.xAxis.columnIds = new ArrayList();
        graphSettings.xAxis.columnIds.add(this.baseGroupId);
        graphSettings.xAxis.min = this.boundLeft;
        graphSettings.xAxis.max = this.boundRight;
        graphSettings.yAxis.columnIds = new ArrayList();
        graphSettings.yAxis.columnIds.add(temperatureSetId);
        graphSettings.yAxis.min = this.boundBottom;
        graphSettings.yAxis.max = this.boundTop;
        DataWorld.setGraph(0, graphSettings);
        DataWorld.addMeter(temperatureSetId);
        // Cleared before refilling, so repeated setup never leaves duplicate ids in the list.
        this.dataSetIds.clear();
        this.dataSetIds.add(this.baseGroupId);
        this.dataSetIds.add(temperatureSetId);
    }

    /**
     * Queues three steps in order: a write to the period characteristic, a write of 1 to the start
     * characteristic, and enabling notifications on the data characteristic. Each step runs only
     * if the characteristic before it was found. Returns true only when all three were queued. A
     * missing characteristic stops the sequence after a log line, and any earlier writes stay
     * queued.
     */
    final boolean startInternalCollection() {
        boolean started = false;
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("1a97c2f0-da04-11e2-b53a-00264aa53efc");
            if (service != null) {
                BluetoothGattCharacteristic periodCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"));
                if (periodCharacteristic != null) {
                    // setValue stores the bytes on the characteristic object right away, but the
                    // write runs later from the queue. Anything that sets this characteristic
                    // again before its turn changes what is sent.
                    this.writeCharacteristicValue(periodCharacteristic, new byte[]{-12, 1, 0, 0});
                    this.enqueueOperation(periodCharacteristic, (BluetoothGattDescriptor) null, OperationType.WRITE);
                    BluetoothGattCharacteristic startCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
                    if (startCharacteristic != null) {
                        this.writeCharacteristicValue(startCharacteristic, new byte[]{1});
                        this.enqueueOperation(startCharacteristic, (BluetoothGattDescriptor) null, OperationType.WRITE);
                        BluetoothGattCharacteristic dataCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
                        if (dataCharacteristic != null) {
                            this.enqueueOperation(dataCharacteristic, (BluetoothGattDescriptor) null, OperationType.ENABLE);
                            started = true;
                        } else {
                            this.logDebug((Object) "Error startInternalCollection null == c 1");
                        }
                    } else {
                        this.logDebug((Object) "Error startInternalCollection null == c 2");
                    }
                } else {
                    this.logDebug((Object) "Error startInternalCollection null == c 3");
                }
            } else {
                this.logDebug((Object) "Error startInternalCollection null == ctrl");
            }
        } else {
            this.logDebug((Object) ("Error startInternalCollection gwClient && gwClient.isConnected() "
                    + (this.gattClient == null ? null : Boolean.valueOf(this.gattClient.isConnected()))));
        }

        return started;
    }

    /**
     * Queues a write of 0 to the start characteristic, then disables notifications on the data
     * characteristic. Afterwards collectionNotified is false when both were queued and true
     * otherwise, because failed is always true.
     */
    private boolean stopInternalCollection() {
        Boolean connected = null;
        boolean failed = true;
        boolean stopped;
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("1a97c2f0-da04-11e2-b53a-00264aa53efc");
            if (service != null) {
                BluetoothGattCharacteristic startCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
                if (startCharacteristic != null) {
                    this.writeCharacteristicValue(startCharacteristic, new byte[]{0});
                    this.enqueueOperation(startCharacteristic, (BluetoothGattDescriptor) null, OperationType.WRITE);
                    BluetoothGattCharacteristic dataCharacteristic = service.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
                    if (dataCharacteristic != null) {
                        this.enqueueOperation(dataCharacteristic, (BluetoothGattDescriptor) null, OperationType.DISABLE);
                        stopped = true;
                    } else {
                        this.logDebug((Object) "stopInternal c1 == null");
                        stopped = false;
                    }
                } else {
                    this.logDebug((Object) "stopInternal c2 == null");
                    stopped = false;
                }
            } else {
                this.logDebug((Object) "stopInternal ctrl == null");
                stopped = false;
            }
        } else {
            StringBuilder message = new StringBuilder();
            if (this.gattClient != null) {
                connected = Boolean.valueOf(this.gattClient.isConnected());
            }

            this.logDebug((Object) message.append("stopInternal gwClient && gwClient.isConnected() ").append(connected).toString());
            stopped = false;
        }
        this.collectionNotified = stopped ? false : failed;
        return stopped;
    }

    /**
     * remove() throws NoSuchElementException on an empty queue. Callers must only call this while
     * a request sits at the head, normally the one that just finished or just failed to start.
     */
    final void dequeueAndContinue() {
        this.logDebug((Object) ("Removing from queue " + ((OperationRequest) this.operationQueue.remove()).toString()));
        this.processQueue();
    }

    // GATT operations are run one at a time; the head of the queue is the operation in progress.
    private void processQueue() {
        if (!this.operationQueue.isEmpty()) {
            OperationRequest request = (OperationRequest) this.operationQueue.element();
            this.logDebug((Object) ("posting event " + request.toString()));
            switch (request.type) {
                // READ, WRITE and descriptor requests stay at the head once started. The next
                // request runs only when dequeueAndContinue is called, at once if the call fails.
                case READ:
                    boolean readOk = this.gattClient.readCharacteristic(request.characteristic);
                    this.logDebug((Object) ("gatt.readCharacteristic ok= " + readOk));
                    if (!readOk) { this.dequeueAndContinue(); }
                    return;
                case WRITE:
                    boolean writeOk = this.gattClient.writeCharacteristic(request.characteristic);
                    this.logDebug((Object) ("gatt.writeCharacteristic ok= " + writeOk));
                    if (!writeOk) { this.dequeueAndContinue(); }
                    return;
                case ENABLE: {
                    // Notification changes return synchronously, so these cases do not wait for a
                    // callback. They queue a follow-up write to the standard 0x2902 configuration
                    // descriptor and then pop themselves off at once.
                    boolean enabled = this.gattClient.setNotification(request.characteristic, true);
                    if (request.characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                        this.logOad((Object) ("gatt.setCharacteristicNotification(true) block request ok= " + enabled));
                    }

                    this.logDebug((Object) ("gatt.setCharacteristicNotification(true) ok= " + enabled));
                    // The queue is not empty here, so this add does not start processing. The
                    // descriptor write goes to the tail, behind any requests already waiting.
                    this.enqueueOperation((BluetoothGattCharacteristic) null, request.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")), OperationType.DESCRIPTOR_ENABLE);
                    this.dequeueAndContinue();
                    return;
                }
                case DISABLE:
                    this.logDebug((Object) ("gatt.setCharacteristicNotification(false) ok= " + this.gattClient.setNotification(request.characteristic, false)));
                    this.enqueueOperation((BluetoothGattCharacteristic) null, request.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")), OperationType.DESCRIPTOR_DISABLE);
                    this.dequeueAndContinue();
                    return;
                case DESCRIPTOR_ENABLE:
                    request.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean enableOk = this.gattClient.writeDescriptor(request.descriptor);
                    this.logDebug((Object) ("gatt.writeDescriptor(enable) ok= " + enableOk));
                    if (!enableOk) { this.dequeueAndContinue(); }
                    // Unlike the other cases this breaks instead of returning. Both leave the
                    // method, and the descriptor write stays at the head until dequeueAndContinue
                    // is called.
                    break;
                case DESCRIPTOR_DISABLE:
                    request.descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    boolean disableOk = this.gattClient.writeDescriptor(request.descriptor);
                    this.logDebug((Object) ("gatt.writeDescriptor(disable) ok= " + disableOk));
                    if (!disableOk) { this.dequeueAndContinue(); }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finds the columns by the same strings that setupDataSets passes to addColumnToDataSet. The
     * active data set must contain both, otherwise getUniqueId is called on null and throws.
     */
    private void loadDataSetIds() {
        temperatureSetId = DataWorld.getActiveDataSet().findColumnByName("111").getUniqueId();
        this.baseGroupId = DataWorld.getActiveDataSet().findColumnByName("777").getUniqueId();
        this.dataSetIds.clear();
        this.dataSetIds.add(this.baseGroupId);
        this.dataSetIds.add(temperatureSetId);
    }

    final void resetDataSets() {
        // Skips ids whose column no longer exists. Then it sends one live-readout notification
        // under sourceName.
        for (String columnId : (ArrayList<String>) this.dataSetIds) {
            DataColumn2 column = DataWorld.getColumn(columnId);
            if (column != null) {
                column.setLiveValue((Double) null);
            }
        }

        this.notifyLiveReadout(this.sourceName);
    }

    // The sensor sends a little-endian 16-bit value in units of 1/128 degree Celsius.
    double convertTemperature(byte[] bytes, DataColumn2 column) {
        // ByteBuffer defaults to big-endian, so swapping the bytes reads a little-endian value.
        // For example, bytes {0x80, 0x0C} give 0x0C80 = 3200, which is 25.0 °C. Bytes {0x00, 0xFF}
        // give 0xFF00 = -256, which is -2.0 °C, since the short keeps its sign.
        short raw = ByteBuffer.wrap(new byte[]{bytes[1], bytes[0]}).getShort();
        double celsius = (double) raw / 128.0D;
        // The Celsius value is then converted to whatever units the target column uses.
        return GraphUtils.convertValue(this.context, Double.valueOf(celsius), this.context.getString(StringResources.celsius_units), column.getUnits());
    }

    /**
     * Bytes print as signed decimals, each preceded by a space. For example, {0, 1} gives " 0 1",
     * and null or empty input gives "".
     */
    String formatBytes(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        if (bytes != null) {
            byte[] values = bytes;
            int count = bytes.length;

            for (int index = 0; index < count; ++index) {
                byte value = values[index];
                builder.append(" ").append(value);
            }
        }

        return builder.toString();
    }

    void broadcastBatteryLevel(BluetoothGattCharacteristic characteristic) {
        // Format 17 is BluetoothGattCharacteristic.FORMAT_UINT8, read at offset 0. getIntValue
        // returns null when the value is too short, and then nothing is broadcast.
        Integer level = characteristic.getIntValue(17, 0);
        if (level != null) {
            Intent intent = new Intent();
            intent.setAction("batteryLevel");
            intent.putExtra("message", level);
            this.broadcast(intent);
        }

    }

    /**
     * Requests are dropped silently unless the client exists and is connected. Processing starts
     * only when this add made the queue size 1. Otherwise a request is already in flight and the
     * chain of dequeueAndContinue calls will reach this one.
     */
    void enqueueOperation(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, OperationType type) {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            OperationRequest request = new OperationRequest(this, characteristic, descriptor, type);
            this.logDebug((Object) ("Adding to queue " + request.toString()));
            this.operationQueue.add(request);
            if (1 == this.operationQueue.size()) {
                this.processQueue();
            }
        }

    }

    /**
     * Picks one of two characteristics in the second vendor service by the flag. The value is set
     * now and the write is queued. If the service is missing, nothing happens and nothing is
     * logged.
     */
    void writeFirmwareBlock(LedPattern pattern, boolean useFirstCharacteristic) {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("1a97c2f1-da04-11e2-b53a-00264aa53efc");
            if (service != null) {
                BluetoothGattCharacteristic characteristic;
                if (!useFirstCharacteristic) {
                    characteristic = service.getCharacteristic(UUID.fromString("1a97c301-da04-11e2-b53a-00264aa53efc"));
                } else {
                    characteristic = service.getCharacteristic(UUID.fromString("1a97c300-da04-11e2-b53a-00264aa53efc"));
                }

                if (characteristic != null) {
                    characteristic.setValue(pattern.getBytes());
                    this.enqueueOperation(characteristic, (BluetoothGattDescriptor) null, OperationType.WRITE);
                } else {
                    this.logDebug((Object) "Couldn't find characteristic for firmware!");
                }
            }

        }
    }

    void logOad(Object message) {
        LogSettings.log(LogCategory.Link, "OAD", message.toString());
    }

    /**
     * On error the name extra is left out, so receivers see only the error flag.
     */
    void broadcastNameChange(String name, boolean error) {
        Intent intent = new Intent();
        intent.setAction("BleNameChange");
        intent.putExtra("error", error);
        if (!error) {
            intent.putExtra("message", name);
        }

        this.broadcast(intent);
    }

    private boolean writeCharacteristicValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        boolean ok = characteristic.setValue(value);
        this.logDebug((Object) ("setValue ok= " + ok + " setting value on " + characteristic.getUuid() + " values " + this.formatBytes(value)));
        return ok;
    }

    void broadcastFirmwareVersion(BluetoothGattCharacteristic characteristic) {
        String version = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("firmwareVersion");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }

    void logDebug(Object message) {
        LogSettings.log(LogCategory.WhistlePunk, null, message.toString());
    }

    void broadcastHardwareVersion(BluetoothGattCharacteristic characteristic) {
        String version = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("hardwareVersion");
        intent.putExtra("message", version);
        this.broadcast(intent);
    }

    /**
     * Clears the queue first so no stale request runs against a dropped link. The reason stays
     * null for a non-error disconnect. For an error, CONNECTING or an earlier failed connect gives
     * ErrorNeverConnected. CONNECTED gives ErrorDisconnected, replaced by an upgrade-specific
     * reason when the firmware upgrader is not idle. The state flags are then reset and the GATT
     * client closed.
     */
    void handleDisconnect(boolean error) {
        this.operationQueue.clear();
        this.stopCollection();
        String reason = null;
        if (error) {
            if (this.connectionState.equals(ConnectionState.CONNECTING) || this.connectFailed) {
                this.connectFailed = true;
                reason = "ErrorNeverConnected";
            }

            if (this.connectionState.equals(ConnectionState.CONNECTED)) {
                reason = "ErrorDisconnected";
                if (this.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
                    reason = "GWFirmwareUpgradeCompleted";
                } else if (!this.firmwareUpgrader.state.equals(UpgradeState.STATE_NOT_UPGRADING)) {
                    reason = "ErrorDisconnectedWhileUpgrading";
                }
            }
        }

        this.notifySourceDisconnected(reason);

        this.connectionState = ConnectionState.DISCONNECTED;
        this.disconnected = true;
        this.available = false;
        this.disconnectGatt();
    }

    void broadcastModelNumber(BluetoothGattCharacteristic characteristic) {
        String modelNumber = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("modelNumber");
        intent.putExtra("message", modelNumber);
        this.broadcast(intent);
    }

    /**
     * While still connecting, the link is torn down through handleDisconnect. In any other state,
     * the sticky failure flag is cleared and collection is stopped on the device, which also
     * disconnects.
     */
    private void handleConnectFailure(boolean error) {
        if (this.connectionState.equals(ConnectionState.CONNECTING)) {
            this.logDebug((Object) ("got disconnect while connecting. error? " + error + "  current state:"));
            if (this.gattClient != null && this.gattClient.isConnected()) {
                this.gattClient.disconnect();
            }

            this.handleDisconnect(error);
        } else {
            this.connectFailed = false;
            this.stopCollection2();
        }
    }

    void broadcastSerialNumber(BluetoothGattCharacteristic characteristic) {
        String serialNumber = characteristic.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("serialNumber");
        intent.putExtra("message", serialNumber);
        this.broadcast(intent);
    }

    void broadcastUpgradeProgress(boolean error) {
        Intent intent = new Intent();
        intent.setAction("GWFirmwareUpgradeProgress");
        intent.putExtra("message", this.firmwareUpgrader.getProgress());
        if (error) {
            intent.putExtra("error", true);
        }

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public UpgradeState getUpgradeState() {
        return this.firmwareUpgrader.state;
    }

    @Override
    public Object getExtra() {
        // Dereferences gattClient without a check, so it must only be called after a client has
        // been created or attached.
        return this.gattClient.getDevice();
    }

    @Override
    protected GwGattClient getDataSink() {
        return this.gattClient;
    }

    /**
     * Returns true only when an address is set, the state is DISCONNECTED and the client accepts
     * the connect request. A successful request resets collectionNotified so that collection can
     * be reported again.
     */
    public boolean connectToAddress() {
        boolean connecting = false;
        if (this.deviceAddress == null) {
            Log.w("SMGWT", "address is not set for ble pairing");
        } else if (!this.connectionState.equals(ConnectionState.DISCONNECTED)) {
            Log.w("SMGWT", "please disconnect and close() the device connection gatt before connecting to a new device");
        } else if (this.gattClient.connect(this.deviceAddress)) {
            this.collectionNotified = false;
            connecting = true;
        }

        return connecting;
    }

    /**
     * available is cleared first. The stop requests are only queued, and disconnect is called
     * straight after, whether or not stopping succeeded.
     */
    public void stopCollection2() {
        this.available = false;
        if (this.gattClient != null && this.gattClient.isConnected()) {
            if (!this.stopInternalCollection()) {
                this.logDebug((Object) "Problem stopping internal data collection");
            }

            this.gattClient.disconnect();
        } else {
            Log.w("SMGWT", "gatt client not paired");
        }

    }

    public void disconnectGatt() {
        // The close is skipped only when the client is already closed while observers remain. The
        // queue and the state are reset in every case, but the disconnected and available flags
        // are left unchanged.
        if (this.gattClient.hasGatt() && (!this.gattClient.isClosed() || !this.hasObservers())) {
            this.gattClient.close();
        }

        this.operationQueue.clear();
        this.connectionState = ConnectionState.DISCONNECTED;
    }

    @Override
    public void onSensorAttached(Sensor2 sensor) {
        this.sourceName = sensor.getHostName();
        BluetoothDevice device = sensor.getDevice();
        if (device != null) {
            // The address is also stored on the firmware upgrader, so it knows which device to
            // expect. The connection starts before the superclass is told about the sensor.
            this.deviceAddress = this.firmwareUpgrader.savedAddress = device.getAddress();
            this.connectToAddress();
        }

        super.onSensorAttached(sensor);
    }

    @Override
    public void addObserver(Sensor2 sensor, com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver observer) {
        super.addObserver(sensor, observer);
        LogSettings.log(LogCategory.WhistlePunk, "SJ", " creating src man0");
        // Passing true makes resetBoundsIf rebuild the client, the data sets and the graph for the
        // new observer.
        this.resetBoundsIf(sensor, true);
    }

    @Override
    public void attachSource(Sensor2 sensor, DataSource source) {
        super.attachSource(sensor, source);
        this.deviceAddress = sensor.getDevice() != null ? sensor.getDevice().getAddress() : "";
        // Set before onSensorAttached, because connectToAddress refuses to connect in any other
        // state.
        this.connectionState = ConnectionState.DISCONNECTED;
        // Default view: x from 0 to 30 and y from -5 to 45. resetBoundsIf and setSensor set the
        // same values.
        this.boundLeft = 0.0D;
        this.boundRight = 30.0D;
        this.boundBottom = -5.0D;
        this.boundTop = 45.0D;
        LogSettings.log(LogCategory.Reconnect, null, " CREATING NEW GATT CLIENT");
        // Created before onSensorAttached, which calls connectToAddress on this client when the
        // sensor has a device.
        this.gattClient = new GwGattClient(this.context, this.gattCallback);
        this.onSensorAttached(sensor);
        this.startPolling();
        // Needs the active data set to already contain the two columns, otherwise it throws, as
        // described at loadDataSetIds.
        this.loadDataSetIds();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    public void resetBoundsIf(Sensor2 sensor, boolean reset) {
        LogSettings.log(LogCategory.WhistlePunk, "SJ", " creating src man1");
        super.resetBoundsIf(sensor, reset);
        LogSettings.log(LogCategory.WhistlePunk, "SJ", " creating src man2");
        LogSettings.log(LogCategory.WhistlePunk, "SJ", "initalizing temp device");
        // Resets the address and the state without connecting. The fresh GwGattClient replaces the
        // field, and setupDataSets then creates a new data set rather than reusing the loaded ids.
        this.deviceAddress = sensor.getDevice() != null ? sensor.getDevice().getAddress() : "";
        this.connectionState = ConnectionState.DISCONNECTED;
        LogSettings.log(LogCategory.WhistlePunk, "SJ", " creating src man3");
        this.boundLeft = 0.0D;
        this.boundRight = 30.0D;
        this.boundBottom = -5.0D;
        this.boundTop = 45.0D;
        LogSettings.log(LogCategory.WhistlePunk, "SJ", "src gwt init  " + this);
        this.gattClient = new GwGattClient(this.context, this.gattCallback);
        if (!this.hasObservers()) {
            this.startPolling();
        }

        this.setupDataSets();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
        // Called last, after the columns, graph and receiver are in place.
        this.notifySetupComplete();
    }

    @Override
    protected synchronized void onSinkAttached(GwGattClient client) {
        // Synchronized so the swap of client and the callback rebinding happen together. The
        // callback object is reused, so GATT events still reach this source.
        this.gattClient = client;
        this.gattClient.setCallbacks(this.context, this.gattCallback);
    }

    @Override
    public void onNamedValue(String name, String value) {
        // Passes the name and value straight to the firmware upgrader, which starts the upgrade.
        this.firmwareUpgrader.beginUpgrade(name, value);
    }

    @Override
    public void stopListening(boolean keepConnection) {
        // When the connection is not kept, any live or pending link is stopped through
        // handleConnectFailure, and the client is closed if no observers are left. Polling and the
        // receiver are stopped in both cases.
        super.stopListening(keepConnection);
        if (!keepConnection) {
            if (this.connectionState != ConnectionState.DISCONNECTED) {
                this.handleConnectFailure(false);
            }

            if (!this.hasObservers()) {
                this.disconnectGatt();
            }
        }

        if (this.pollTimer != null) {
            this.pollTimer.stop();
        }

        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.dataSetAddedReceiver);
    }

    @Override
    public void setSensor(Sensor2 sensor, DdsRecord record) {
        super.setSensor(sensor, record);
        this.deviceAddress = sensor.getDevice() != null ? sensor.getDevice().getAddress() : "";
        // Marks the source connected and available without calling connectToAddress. The caller is
        // expected to provide a linked sensor.
        this.connectionState = ConnectionState.CONNECTED;
        this.boundLeft = 0.0D;
        this.boundRight = 30.0D;
        this.boundBottom = -5.0D;
        this.boundTop = 45.0D;
        this.startPolling();
        this.setupDataSets();
        this.available = true;
        this.disconnected = false;
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    public void onHostName(String name) {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("1a97c2f1-da04-11e2-b53a-00264aa53efc");
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                // Names over 19 bytes, or a missing name characteristic, are ignored without a
                // broadcast. A 5-byte name becomes a 6-byte value ending in 0, and the longest
                // value written is 20 bytes.
                byte[] nameBytes = name.getBytes();
                if (characteristic != null && nameBytes.length <= 19) {
                    // Device name is written null-terminated.
                    byte[] value = new byte[nameBytes.length + 1];
                    System.arraycopy(nameBytes, 0, value, 0, nameBytes.length);
                    value[value.length - 1] = 0;
                    boolean ok = characteristic.setValue(value);
                    if (ok) {
                        this.enqueueOperation(characteristic, (BluetoothGattDescriptor) null, OperationType.WRITE);
                    } else {
                        this.broadcastNameChange((String) null, true);
                    }
                }
            } else {
                this.broadcastNameChange((String) null, true);
            }
        }

    }

    /**
     * Reports available, while isCollecting reports the inherited collecting flag.
     */
    @Override
    public boolean isAvailable() {
        return this.available;
    }

    @Override
    public boolean requiresLiveReadout() {
        // Live readout is needed only in CONNECTED. CONNECTING and DISCONNECTED return false.
        return this.connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public boolean isCollecting() {
        return this.collecting;
    }

    @Override
    public void onCollectionFinished() {
        // If still connecting, this tears the link down. Otherwise it stops device-side collection
        // and disconnects.
        this.handleConnectFailure(false);
    }

    @Override
    protected void notifySourceConnected() {
        Intent intent = new Intent();
        intent.setAction("sourceConnected");
        // Assumes the sensor is set. The device travels as a parcelable extra for receivers to
        // identify which sensor connected.
        intent.putExtra("extra_ble_device", this.getSensor().getDevice());
        // After an upgrade the device reconnects, and this message tells receivers that the
        // upgrade is complete.
        if (this.firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
            intent.putExtra("message", "GWFirmwareUpgradeCompleted");
        }

        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    @Override
    public void onAttach() {
        // Queues a read of a standard Device Information characteristic. Like the three handlers
        // below, it only queues a request, and the value arrives later through the GATT callback.
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                if (characteristic != null) {
                    this.enqueueOperation(characteristic, (BluetoothGattDescriptor) null, OperationType.READ);
                }
            }
        }

    }

    @Override
    public void onDetach() {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                if (characteristic != null) {
                    this.enqueueOperation(characteristic, (BluetoothGattDescriptor) null, OperationType.READ);
                }
            }
        }

    }

    @Override
    public void onRelease() {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"));
                if (characteristic != null) {
                    this.enqueueOperation(characteristic, (BluetoothGattDescriptor) null, OperationType.READ);
                }
            }
        }

    }

    @Override
    public void onEnable() {
        if (this.gattClient != null && this.gattClient.isConnected()) {
            BluetoothGattService service = this.gattClient.getService("0000180f-0000-1000-8000-00805f9b34fb");
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                if (characteristic != null) {
                    this.enqueueOperation(characteristic, (BluetoothGattDescriptor) null, OperationType.READ);
                }
            }
        }

    }

    @Override
    public void onDisable() {
        // Only null is checked here. enqueueOperation still drops the read if the client is not
        // connected.
        if (this.gattClient != null) {
            BluetoothGattService service = this.gattClient.getService("1a97c2f1-da04-11e2-b53a-00264aa53efc");
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"));
                if (characteristic != null) {
                    this.enqueueOperation(characteristic, (BluetoothGattDescriptor) null, OperationType.READ);
                } else {
                    this.logDebug((Object) "Couldn't find characteristic for firmware!");
                }
            }
        }

    }

    @Override
    public void onResumeSource() {
        // Builds the pattern and writes it to the characteristic picked by a false flag in
        // writeFirmwareBlock, which queues it like any other write.
        LedPattern pattern = new LedPattern(this, 500, 50, 9);
        this.writeFirmwareBlock(pattern, false);
    }

    @Override
    public void onShutdown() {
        // Returns the upgrader to its starting state. getUpgradeState and the disconnect reasons
        // then stop reporting an upgrade in progress.
        this.firmwareUpgrader.reset();
    }
}
