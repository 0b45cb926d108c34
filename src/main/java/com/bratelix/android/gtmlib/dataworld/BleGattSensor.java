/*
 * Drives one Bluetooth LE sensor connection as a data source. It connects through a GwGattClient,
 * sets up manual x/y columns and a graph, and starts or stops the device's internal collection by
 * writing and subscribing to characteristics. Every GATT request goes through enqueue into
 * operationQueue, where only the head entry is issued; the next entry is issued only when
 * dequeueOperation removes the head, so each completion must pass through dequeueOperation or the
 * queue stalls. The lifecycle overrides share the connection state, the queue and the client, and
 * handleDisconnect and closeGattClient both clear the queue and return the state to DISCONNECTED.
 * Device details such as battery level, names and versions are sent out as intents.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.ble.GattClientCallback;
import com.bratelix.android.gtmlib.ble.GwGattClient;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * Bluetooth LE data source that runs GATT operations one at a time from a queue.
 */
@TargetApi(18)
public class BleGattSensor extends DataSource {

    private final String logTag = "SMGWT";

    /**
     * Pending GATT requests in arrival order. The head is the one in flight, and it leaves only
     * through dequeueOperation, or when handleDisconnect or closeGattClient clear the whole queue.
     */
    private final Queue operationQueue = new LinkedList();
    /**
     * Unique ids of the x and y columns. Only initColumnIds fills this list, and resetColumnValues
     * walks it to clear live values.
     */
    private final ArrayList columnIds = new ArrayList();
    /**
     * Fires every 10000 ms. attachSource, resetBoundsIf and onSensorBound each install a different
     * listener before starting it, and stopListening stops it.
     */
    private final RepeatingTimer timeout = new RepeatingTimer(10000L, false); // 10s

    GwGattClient gattClient;
    /**
     * Its state decides the message chosen by handleDisconnect and the extra added by
     * notifySourceConnected.
     */
    final FirmwareUpgrader firmwareUpgrader = new FirmwareUpgrader(this);
    DdsRecordReader internalCollector;
    String deviceAddress;
    /**
     * Within this class it is set to DISCONNECTED by attachSource, resetBoundsIf, handleDisconnect
     * and closeGattClient, and to CONNECTED only by onSensorBound. connect refuses to run in any
     * state but DISCONNECTED.
     */
    ConnectionState connectionState;
    private boolean collecting2 = false;
    /**
     * startInternalCollection, handleDisconnect and notifySensorIdChanged read this with no null
     * check, so attachSource, resetBoundsIf or onSensorBound must have assigned it first.
     */
    BtaSensor autoIdInfo;
    boolean firstConnect = true;

    private final GattClientCallback gattCallback = new GattCallbackHandler(this);

    /**
     * Non-null only while the current sensor id differs from autoIdInfo.channelId. While it is
     * set, getLatestTimestamp reports Long.MAX_VALUE.
     */
    private Integer overrideId = null;

    /**
     * Static, so a value written by initColumnIds is seen by every instance. Until then
     * addManualColumns uses "101" and "102" as the ids.
     */
    private static String xColumnId = "101";
    private static String yColumnId = "102";

    boolean pairingRequested;
    /**
     * Once an error disconnect arrives while CONNECTING, this stays true through later error
     * disconnects. Only onDisconnected outside CONNECTING clears it.
     */
    private boolean neverConnected;
    String sensorName;

    public BleGattSensor(Context context) {
        super(context);
    }

    /**
     * Both columns must already exist in the active data set under the names "101" and "102", as
     * created by addManualColumns.
     */
    final void initColumnIds() {
        xColumnId = DataWorld.getActiveDataSet().findColumnByName("101").getUniqueId();
        yColumnId = DataWorld.getActiveDataSet().findColumnByName("102").getUniqueId();
        columnIds.clear();
        columnIds.add(xColumnId);
        columnIds.add(yColumnId);
    }

    final void addManualColumns() {
        // Creates data set "100" and then two manual columns at positions 0 and 1. Both are
        // formatted "%.0f", so a value of 3.7 shows as "4".
        DataSet dataSet = DataWorld.createDataSet("100", context.getString(com.bratelix.android.gtmlib.StringResources.data_set_name), 0);

        String x = context.getString(com.bratelix.android.gtmlib.StringResources.x);
        DataWorld.addColumnToDataSet(xColumnId, "%.0f", "101", x, 0, dataSet.getId(), "", 0, System.currentTimeMillis(), SensorType.MANUAL, "");

        String y = context.getString(com.bratelix.android.gtmlib.StringResources.y);
        DataWorld.addColumnToDataSet(yColumnId, "%.0f", "102", y, 1, dataSet.getId(), "", 0, System.currentTimeMillis(), SensorType.MANUAL, "");

        // Runs after both columns exist, so both of them are covered.
        DataWorld.colorColumns(context);

        // Graph 0 plots y against x as points on a fixed 0 to 10 range on both axes. This matches
        // the bounds set in attachSource and resetBoundsIf.
        GraphSettings newFinalGraph = new GraphSettings();
        newFinalGraph.title = "manual_graph";
        newFinalGraph.style = DrawMode.POINTS;
        newFinalGraph.xAxis.columnIds = new ArrayList<>();
        newFinalGraph.xAxis.columnIds.add(xColumnId);
        newFinalGraph.xAxis.min = 0.0;
        newFinalGraph.xAxis.max = 10.0;
        newFinalGraph.yAxis.columnIds = new ArrayList<>();
        newFinalGraph.yAxis.columnIds.add(yColumnId);
        newFinalGraph.yAxis.min = 0.0;
        newFinalGraph.yAxis.max = 10.0;
        DataWorld.setGraph(0, newFinalGraph);

        // Setup is signalled only after the data set, the columns and the graph are all in place.
        notifySetupComplete();
    }

    // start the internal data collection
    final boolean startInternalCollection() {
        boolean inited = false;

        // Returns false only when there is no connected client. With a connected client, every
        // channel id reaches one of the two branches below.
        if (gattClient != null && gattClient.isConnected()) {
            LogSettings.log(LogCategory.Reconnect, null, "startInternalCollection autoid: " + autoIdInfo.channelId);

            // Ids outside 20 to 255, and excluded or unsupported ids, skip the record read and
            // start collection at once. For example, channelId 10 goes straight to
            // finishStartingInternalCollection, while a 60 that is neither excluded nor
            // unsupported builds a DdsRecordReader.
            if (autoIdInfo.channelId < 20 || autoIdInfo.channelId > 255
                    || SensorMapLoader.isExcludedId(autoIdInfo.channelId, true)
                    || SensorMapLoader.isUnsupportedSensor(autoIdInfo.channelId, true, true)) {
                inited = true;
                finishStartingInternalCollection();
            } else if (autoIdInfo.channelId < 256) {
                // the sensor's DDS record has to be read first
                internalCollector = new DdsRecordReader(this);
                internalCollector.start();
                inited = true;
            }
        } else {
            Log.w("VST", "Error startInternalCollection gwClient is null or not connected");
        }

        return inited;
    }

    /**
     * Every step is queued, so the requests run one at a time in this order: the period write, its
     * read-back, the write of 1, then the two notification subscriptions. A missing service queues
     * nothing at all.
     */
    final void finishStartingInternalCollection() {
        LogSettings.log(LogCategory.Reconnect, null, "finishing starting internal collection");

        final BluetoothGattService ctrl = gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
        if (ctrl != null) {
            final BluetoothGattCharacteristic c = ctrl.getCharacteristic(UUID.fromString("1a97c2fa-da04-11e2-b53a-00264aa53efc"));
            if (c != null) {
                // The period 500 goes through SensorUtils.reverseBytes before the big-endian put,
                // and the four resulting bytes become the characteristic value.
                ByteBuffer buf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
                buf.putInt(SensorUtils.reverseBytes(500));
                LogSettings.log(LogCategory.DDSRecord, null, "requesting ampling period of 500 with bytes " + formatBytes(buf.array()));
                // The value must be set before enqueueing, because a queued WRITE sends whatever
                // value the characteristic holds when it reaches the head.
                setCharacteristicValue(c, buf.array());
                enqueue(c, null, GattOperationType.WRITE);
                enqueue(c, null, GattOperationType.READ);
            }

            BluetoothGattCharacteristic c1 = ctrl.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
            if (c1 != null) {
                // This is the same characteristic that stopInternalCollection later sets to 0.
                setCharacteristicValue(c1, new byte[]{(byte) 1});
                enqueue(c1, null, GattOperationType.WRITE);
            }

            BluetoothGattCharacteristic c2 = ctrl.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
            if (c2 != null) {
                // ENABLE_NOTIFICATION expands into a local subscription plus a queued descriptor
                // write once it reaches the head.
                enqueue(c2, null, GattOperationType.ENABLE_NOTIFICATION);
            } else {
                logLink("Error startInternalCollection null == c 1");
            }

            BluetoothGattCharacteristic key = ctrl.getCharacteristic(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"));
            if(key != null) {
                enqueue(key, null, GattOperationType.ENABLE_NOTIFICATION);
            }
        }

    }

    private boolean stopInternalCollection() {
        // Returns true only when both the write of 0 and the DISABLE were queued. On any failure
        // collectionNotified ends up true; on success it ends up false.
        boolean stopped = true;
        if (gattClient != null && gattClient.isConnected()) {
            final BluetoothGattService ctrl = gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
            if (ctrl != null) {
                final BluetoothGattCharacteristic c1 = ctrl.getCharacteristic(UUID.fromString("1a97c2f9-da04-11e2-b53a-00264aa53efc"));
                if (c1 != null) {
                    // This undoes the write of 1 made by finishStartingInternalCollection.
                    setCharacteristicValue(c1, new byte[]{(byte) 0});
                    enqueue(c1, null, GattOperationType.WRITE);

                    final BluetoothGattCharacteristic c2 = ctrl.getCharacteristic(UUID.fromString("1a97c2f8-da04-11e2-b53a-00264aa53efc"));
                    if (c2 != null) {
                        enqueue(c2, null, GattOperationType.DISABLE);
                    } else {
                        logLink("stopInternal c1 == null");
                        stopped = false;
                    }
                } else {
                    logLink("stopInternal c2 == null");
                    stopped = false;
                }
            } else {
                logLink("stopInternal ctrl == null");
                stopped = false;
            }
        } else {
            logLink("stopInternal gwClient && gwClient.isConnected() " +
                    (gattClient != null ? gattClient.isConnected() : null));
            stopped = false;
        }
        collectionNotified = !stopped;
        return stopped;
    }

    /**
     * Removes the finished head and immediately issues the next entry, so each completion drives
     * the request after it.
     */
    final void dequeueOperation() {
        if (!operationQueue.isEmpty()) {
            GattOperation go = (GattOperation) operationQueue.remove();
            logLink("Removing from queue " + go.toString());
            postQueuedEvent();
        }
    }

    /**
     * Issues the head entry without removing it. It stays at the head until dequeueOperation is
     * called, at once when the client call returns false.
     */
    private void postQueuedEvent() {
        if (!operationQueue.isEmpty()) {
            GattOperation go = (GattOperation) operationQueue.element();
            boolean ok;
            logLink("posting event " + go.toString());
            switch (go.operation) {
                case READ:
                    // A run of refused calls recurses through dequeueOperation once per entry
                    // until one call is accepted or the queue empties.
                    ok = gattClient.readCharacteristic(go.characteristic);
                    logLink("gatt.readCharacteristic ok= " + ok);
                    if (!ok) { dequeueOperation(); }
                    break;
                case WRITE:
                    ok = gattClient.writeCharacteristic(go.characteristic);
                    logLink("gatt.writeCharacteristic ok= " + ok);
                    if (!ok) { dequeueOperation(); }
                    break;
                case ENABLE_NOTIFICATION:
                    // Notification setup takes two steps: the local flag is set now, and the
                    // descriptor write is appended as a new entry. This entry is then removed
                    // whatever ok is, so the descriptor write runs only after any entries already
                    // queued behind it.
                    ok = gattClient.setNotification(go.characteristic, true);
                    if (go.characteristic.getUuid().equals(UUID.fromString("F000FFC2-0451-4000-B000-000000000000"))) {
                        logOad("gatt.setCharacteristicNotification(true) block request ok= " + ok);
                    }
                    logLink("gatt.setCharacteristicNotification(true) ok= " + ok);
                    BluetoothGattDescriptor dec = go.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); // description for notification enablement
                    // enqueue does not issue this entry itself, because the queue still holds the
                    // current head and so has more than one entry.
                    enqueue(null, dec, GattOperationType.DESCRIPTOR_ENABLE);
                    dequeueOperation();
                    break;

               case ENABLE_INDICATION:
                    // Follows the same two-step pattern as notifications, but the descriptor is
                    // written with the indication value. The PROPERTY_INDICATE test only logs.
                    ok = gattClient.setNotification(go.characteristic, true);
                    final int prop = go.characteristic.getProperties();
                    if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0x00) {
                        // Indicate property set
                        LogSettings.log(LogCategory.HiVoltage, null,"this is a indication characteristic");
                    }
                    LogSettings.log(LogCategory.HiVoltage, null, "gatt.setCharacteristicNotification for indication(true) ok= " + ok);
                    BluetoothGattDescriptor dec2 = go.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); // description for notification enablement
                    enqueue(null, dec2, GattOperationType.DESCRIPTOR_INDICATION);
                    dequeueOperation();
                    break;
                case DISABLE:
                    // Mirrors enabling: it clears the local flag, then queues the descriptor write
                    // with the disable value.
                    ok = gattClient.setNotification(go.characteristic, false);
                    logLink("gatt.setCharacteristicNotification(false) ok= " + ok);
                    BluetoothGattDescriptor dec1 = go.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")); // description for notification enablement
                    enqueue(null, dec1, GattOperationType.DESCRIPTOR_DISABLE);
                    dequeueOperation();
                    break;
                case DESCRIPTOR_ENABLE:
                    // The descriptor value is set only when its entry reaches the head, so the
                    // value written follows the queued type.
                    go.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    ok = gattClient.writeDescriptor(go.descriptor);
                    logLink("gatt.writeDescriptor(enable) ok= " + ok);
                    if (!ok) { dequeueOperation(); }
                    break;
                case  DESCRIPTOR_INDICATION:
                    go.descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    ok = gattClient.writeDescriptor(go.descriptor);
                    LogSettings.log(LogCategory.HiVoltage, null,"gatt.writeDescriptor() ok= " + ok);
                    logLink("gatt.writeDescriptor(enable) ok= " + ok);
                    if (!ok) { dequeueOperation(); }
                    break;
                case DESCRIPTOR_DISABLE:
                    go.descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    ok = gattClient.writeDescriptor(go.descriptor);
                    logLink("gatt.writeDescriptor(disable) ok= " + ok);
                    if (!ok) { dequeueOperation(); }
                    break;
                default:
                    break;
            }
        }
    }

    final void resetColumnValues() {
        DataColumn2 column;
        // Ids whose column is no longer found are skipped. The readout is refreshed once, after
        // all live values are cleared.
        for (Object columnId : columnIds) {
            column = DataWorld.getColumn((String) columnId);
            if (column != null) {
                column.setLiveValue(null);
            }
        }
        notifyLiveReadout(sensorName);
    }

    /**
     * Prints each byte as a signed decimal preceded by a space. For example, {1, -1} gives " 1
     * -1", while null or an empty array gives "".
     */
    String formatBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(" ").append(b);
            }
        }

        return sb.toString();
    }

    void broadcastBatteryLevel(BluetoothGattCharacteristic c) {
        // Reads one unsigned byte at offset 0, so the level ranges from 0 to 255. For example, a
        // stored byte of -1 is broadcast as 255.
        int bat = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        Intent v = new Intent();
        v.setAction("batteryLevel");
        v.putExtra("message", bat);
        broadcast(v);
    }

    void broadcastNameChange(String name, boolean error) {
        Intent intent = new Intent();
        intent.setAction("BleNameChange");
        intent.putExtra("error", error);
        // An error broadcast carries only the error flag and no message extra.
        if (!error) {
            intent.putExtra("message", name);
        }
        broadcast(intent);
    }

    void broadcastFirmwareVersion(BluetoothGattCharacteristic c) {
        // The whole value from offset 0 is decoded as a string.
        String fw = c.getStringValue(0);
        Intent firmwareVersion = new Intent();
        firmwareVersion.setAction("firmwareVersion");
        firmwareVersion.putExtra("message", fw);
        broadcast(firmwareVersion);
    }

    void logLink(Object object) {
        LogSettings.log(LogCategory.Link, "LINK", object.toString());
    }

    void logOad(Object object) {
        LogSettings.log(LogCategory.Oad, "OAD", object.toString());
    }

    void broadcastHardwareVersion(BluetoothGattCharacteristic c) {
        String model = c.getStringValue(0);
        final Intent hardwareVersion = new Intent();
        hardwareVersion.setAction("hardwareVersion");
        hardwareVersion.putExtra("message", model);
        broadcast(hardwareVersion);
    }

    void handleDisconnect(boolean error) {
        String message = null;
        // Queued requests are discarded as well, since they target the link that was lost.
        autoIdInfo.reset();
        operationQueue.clear();
        // The message stays null for a disconnect without error. With an error: during CONNECTING,
        // or after an earlier never-connected failure, it is ErrorNeverConnected. During CONNECTED
        // it is ErrorDisconnected, unless STATE_EXPECTING_DISCONNECT turns it into
        // GWFirmwareUpgradeCompleted or any other non-idle upgrade state turns it into
        // ErrorDisconnectedWhileUpgrading.
        if (error) {
            if (connectionState.equals(ConnectionState.CONNECTING) || neverConnected) { // if neverConnected is true, just stay that way
                neverConnected = true;
                message = "ErrorNeverConnected";
            }
            if (connectionState.equals(ConnectionState.CONNECTED)) {
                message = "ErrorDisconnected";
                if (firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
                    message = "GWFirmwareUpgradeCompleted";
                } else if (!firmwareUpgrader.state.equals(UpgradeState.STATE_NOT_UPGRADING)) {
                    message = "ErrorDisconnectedWhileUpgrading";
                }
            }
        }
        // Listeners are told before the state changes, so connectionState still holds its old
        // value during the notification.
        notifySourceDisconnected(message);
        connectionState = ConnectionState.DISCONNECTED;
        firstConnect = true;
        collecting2 = false;
        closeGattClient();
    }

    void broadcastModelNumber(BluetoothGattCharacteristic c) {
        String model = c.getStringValue(0);

        Intent intent = new Intent();
        intent.setAction("modelNumber");
        intent.putExtra("message", model);
        broadcast(intent);
    }

    /**
     * During CONNECTING the link is torn down and state is reset locally. In any other state, stop
     * writes are queued and disconnect is requested through disconnect3.
     */
    private void onDisconnected(boolean error) {
        if (connectionState.equals(ConnectionState.CONNECTING)) {
            logLink("got disconnect while connecting. error? " + error + "  current state:");
            // Only a live link is disconnected here. handleDisconnect then runs at once, with no
            // wait for a callback.
            if (gattClient != null && gattClient.isConnected()) {
                LogSettings.log(LogCategory.Pyranometer, null, "got disconnect while connecting. error? " + error + "  current state:");
                gattClient.disconnect();
            }
            handleDisconnect(error);
        } else {
            // A disconnect outside CONNECTING means a connection existed, so the never-connected
            // flag is cleared before the orderly stop.
            neverConnected = false;
            disconnect3();
        }
    }

    void broadcastSerialNumber(final BluetoothGattCharacteristic c) {
        final String serial = c.getStringValue(0);

        final Intent v1 = new Intent();
        v1.setAction("serialNumber");
        v1.putExtra("message", serial);
        broadcast(v1);
    }

    void broadcastUpgradeProgress(boolean fail) {
        Intent intent = new Intent();
        intent.setAction("GWFirmwareUpgradeProgress");
        // Progress is reported as the upgrader's current block index. A failure adds error=true to
        // the same intent.
        intent.putExtra("message", firmwareUpgrader.getBlockIndex());
        if (fail) {
            intent.putExtra("error", true);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private boolean setCharacteristicValue(BluetoothGattCharacteristic c, byte[] values) {
        // Logs the value together with whether setValue accepted it.
        boolean set = c.setValue(values);
        logLink("setValue ok= " + set +
                " setting value on " + c.getUuid() + " values " + formatBytes(values));
        return set;
    }

    @Override
    public UpgradeState getUpgradeState() {
        return firmwareUpgrader.state;
    }

    @Override
    public Object getExtra() {
        // Needs gattClient to be non-null.
        return gattClient.getDevice();
    }

    @Override
    public void onReady() {
        // Queues a single read. enqueue drops it if the client is not connected.
        BluetoothGattService service = gattClient.getService("1a97c2f2-da04-11e2-b53a-00264aa53efc");
        BluetoothGattCharacteristic battery = service.getCharacteristic(UUID.fromString("1a97c30d-da04-11e2-b53a-00264aa53efc"));
        enqueue(battery, null, GattOperationType.READ);
    }

    @Override
    protected GwGattClient getDataSink() {
        return gattClient;
    }

    protected void broadcastDdsOverride() {
        LogSettings.log(LogCategory.Reconnect, null, "broadcasting DDS override");

        Intent intent = new Intent();
        intent.setAction("BleDdsRecordOverrideForUnknownSensor");
        // The listener field itself is sent as the DDS record extra.
        intent.putExtra("ExtraDdsRecord", listener);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public boolean connect() {
        boolean success = false;
        // Needs a device address and the DISCONNECTED state; otherwise it only logs. The
        // connection attempt is given 6000 ms.
        if (deviceAddress == null) {
            Log.w(logTag, "address is not set for ble pairing");
        } else if (!connectionState.equals(ConnectionState.DISCONNECTED)) {
            Log.w(logTag, "please disconnect and close() the device connection gatt before connecting to a new device");
        } else {
            if (gattClient.connectWithTimeout(deviceAddress, 6000L)) {
                logLink("CONNECTING");
            } else {
                logLink("FAILED TO CONNECTING");
                collectionNotified = false;
                success = true;
            }
        }

        return success;
    }

    public void disconnect3() {
        LogSettings.log(LogCategory.Pyranometer, null, "disconnect()");
        // The stop requests are queued before disconnect is called. A failure to queue them is
        // only logged, and the disconnect still goes ahead.
        collecting2 = false;
        if (gattClient != null && gattClient.isConnected()) {
            if (!stopInternalCollection()) {
                logLink("Problem stopping internal data collection");
            }
            gattClient.disconnect();
        } else {
            Log.w(logTag, "gatt client not paired");
        }
    }

    public void closeGattClient() {
        // Needs gattClient to be non-null. close runs only when a GATT exists, but the queue and
        // the state are reset either way.
        if (gattClient.hasGatt()) {
            gattClient.close();
        }
        operationQueue.clear();
        connectionState = ConnectionState.DISCONNECTED;
    }

    @Override
    public void onSensorAttached(Sensor2 sensor) {
        sensorName = sensor.getHostName();
        BluetoothDevice btDevice = sensor.getDevice();
        if (btDevice != null) {
            // The same address is stored as the upgrader's savedAddress. Without a device nothing
            // connects, but the base class still runs.
            deviceAddress = firmwareUpgrader.savedAddress = btDevice.getAddress();
            connect();
        }

        super.onSensorAttached(sensor);
    }

    @Override
    public void attachSource(Sensor2 sensor, DataSource source) {
        // Order matters here: the state is set to DISCONNECTED and a fresh client is built before
        // connect, which refuses any other state.
        super.attachSource(sensor, source);
        deviceAddress = sensor.getDevice() != null ? sensor.getDevice().getAddress() : "";
        connectionState = ConnectionState.DISCONNECTED;
        autoIdInfo = SensorMapLoader.getAnalogSensor(sensor.getAutoId().intValue(), true);
        // These bounds match the 0 to 10 axes of the manual graph.
        boundLeft = 0.0;
        boundRight = 10.0;
        boundBottom = 0.0;
        boundTop = 10.0;
        sensorName = sensor.getHostName();

        LogSettings.log(LogCategory.Reconnect, null, " CREATING NEW GATT CLIENT");
        gattClient = new GwGattClient(context, gattCallback);

        connect();
        timeout.setListener(new SensorRefreshCallback(this));
        timeout.start();
    }

    @Override
    public void resetBoundsIf(Sensor2 sensor, boolean rebind) {
        // Builds a fresh client and resets the state as attachSource does, but does not connect.
        // It ends by recreating the manual columns and graph.
        super.resetBoundsIf(sensor, rebind);
        deviceAddress = sensor.getDevice() != null ? sensor.getDevice().getAddress() : "";
        connectionState = ConnectionState.DISCONNECTED;
        autoIdInfo = SensorMapLoader.getAnalogSensor(sensor.getAutoId().intValue(), true);
        boundLeft = 0.0;
        boundRight = 10.0;
        boundBottom = 0.0;
        boundTop = 10.0;

        gattClient = new GwGattClient(context, gattCallback);

        timeout.setListener(new StateRefreshCallback(this));
        timeout.start();

        addManualColumns();
    }

    @Override
    protected synchronized void onSinkAttached(final GwGattClient gatt) {
        // Replaces the client with one supplied from outside and points its callbacks at this
        // source, so GATT events reach the same handler as for clients created here.
        gattClient = gatt;
        gattClient.setCallbacks(context, gattCallback);
    }

    @Override
    protected void notifySensorIdChanged(Integer newId, boolean updateYAxis) {
        // For example, with channelId 60, a newId of 60 clears overrideId and a newId of 61 stores
        // 61. newId must be non-null.
        if (newId.intValue() == autoIdInfo.channelId) {
            overrideId = null;
        } else {
            overrideId = newId;
        }
        super.notifySensorIdChanged(newId, updateYAxis);
    }

    @Override
    public void onNamedValue(final String name, final String value) {
        // Every name/value pair is passed to the upgrader.
        firmwareUpgrader.start(name, value);
    }

    @Override
    public void stopListening(boolean clearData) {
        super.stopListening(clearData);
        // With clearData false, the link is stopped and the client closed; with true, only the
        // base class is involved. The timer stops in both cases.
        if (!clearData) {
            if (connectionState != ConnectionState.DISCONNECTED) {
                onDisconnected(false);
            }
            closeGattClient();
        }
        timeout.stop();
    }

    @Override
    public void onSensorBound(Sensor2 sensor) {
        // Treats the sensor as already connected: the state becomes CONNECTED with no connect
        // call, and firstConnect is false. The DDS record reader starts unless SensorMapLoader
        // rejects the sensor.
        LogSettings.log(LogCategory.BtaSensor, null, "recreating a dumb sensor conn");
        super.resetBoundsIf(sensor, true);
        deviceAddress = sensor.getDevice() != null ? sensor.getDevice().getAddress() : "";
        firstConnect = false;
        connectionState = ConnectionState.CONNECTED;
        autoIdInfo = SensorMapLoader.getAnalogSensor(sensor.getAutoId().intValue(), true);
        addManualColumns();

        if (!SensorMapLoader.isRejected(autoIdInfo, true, true)) {
            internalCollector = new DdsRecordReader(this);
            internalCollector.start();
        }

        timeout.setListener(new ConnectionRefreshCallback(this));
        timeout.start();
    }

    void resumeSensorRead(String hostName) {
        // Reaches the base notifyCollectionStarted. The override below never calls the base
        // version, so this method is the path to it.
        super.notifyCollectionStarted(hostName);
    }

    @Override
    protected void notifyCollectionStarted(String s) {
        // Marks pairing as requested and queues the read from onReady.
        pairingRequested = true;
        onReady();
    }

    @Override
    public void onHostName(String name) {
        if (gattClient != null && gattClient.isConnected()) {
            final BluetoothGattService genericAccess = gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (genericAccess != null) {
                final BluetoothGattCharacteristic deviceName = genericAccess.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
                // getBytes uses the platform default charset, so the limit counts bytes and not
                // characters. At most 19 bytes plus the trailing zero are sent; for example,
                // "Probe" becomes 6 bytes. A longer name or a missing characteristic changes
                // nothing and broadcasts nothing, while a missing service broadcasts an error.
                final byte[] cBytes = name.getBytes();
                if (deviceName != null && cBytes.length <= 19) {
                    final byte[] bytesWithNull = new byte[cBytes.length + 1];
                    System.arraycopy(cBytes, 0, bytesWithNull, 0, cBytes.length);
                    bytesWithNull[bytesWithNull.length - 1] = '\0';
                    if (deviceName.setValue(bytesWithNull)) {
                        enqueue(deviceName, null, GattOperationType.WRITE);
                    } else {
                        broadcastNameChange(null, true);
                    }
                }
            } else {
                broadcastNameChange(null, true);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean requiresLiveReadout() {
        // Only a CONNECTED source asks for a live readout.
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public Long getLatestTimestamp() {
        // While an override id is set, Long.MAX_VALUE replaces the base timestamp.
        return overrideId == null ? super.getLatestTimestamp() : Long.valueOf(Long.MAX_VALUE);
    }

    @Override
    public boolean isCollecting() {
        return collecting;
    }

    @Override
    public void onCollectionFinished() {
        // Depending on the state, this either tears the link down at once or performs the orderly
        // stop.
        onDisconnected(false);
    }

    @Override
    protected void notifySourceConnected() {
        Intent intent = new Intent();
        intent.setAction("sourceConnected");
        // The message extra is added only while the upgrader expects a reconnect; otherwise the
        // intent carries no message.
        if (firmwareUpgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
            intent.putExtra("message", "GWFirmwareUpgradeCompleted");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onAttach() {
        // Queues one read from service 0000180a. Nothing is queued when the client is
        // disconnected, or when the service or characteristic is absent.
        if (gattClient != null && gattClient.isConnected()) {
            BluetoothGattService device = gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (device != null) {
                BluetoothGattCharacteristic model = device.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                if (model != null) {
                    enqueue(model, null, GattOperationType.READ);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Follows the same pattern as onAttach, but reads characteristic 00002a27 from the same
        // service.
        if (gattClient != null && gattClient.isConnected()) {
            BluetoothGattService genericAccess = gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (genericAccess != null) {
                BluetoothGattCharacteristic serial = genericAccess.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                if (serial != null) {
                    enqueue(serial, null, GattOperationType.READ);
                }
            }
        }
    }

    @Override
    public void onRelease() {
        // Follows the same pattern, reading characteristic 00002a24 from service 0000180a.
        if (gattClient != null && gattClient.isConnected()) {
            BluetoothGattService genericAccess = gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (genericAccess != null) {
                BluetoothGattCharacteristic serial = genericAccess.getCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb")); // model
                if (serial != null) {
                    enqueue(serial, null, GattOperationType.READ);
                }
            }
        }
    }

    @Override
    public void onEnable() {
        // Queues one read of the characteristic marked battery, only while connected and when both
        // service and characteristic exist.
        if (gattClient != null && gattClient.isConnected()) {
            BluetoothGattService batService = gattClient.getService("0000180f-0000-1000-8000-00805f9b34fb"); // battery
            if (batService != null) {
                BluetoothGattCharacteristic batCharacteristic = batService.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));  // battery
                if (batCharacteristic != null) {
                    enqueue(batCharacteristic, null, GattOperationType.READ);
                }
            }
        }
    }

    @Override
    public void onDisable() {
        // This method has no isConnected check, but enqueue still drops the read when the client
        // is disconnected.
        if (gattClient != null) {
            BluetoothGattService ctrl = gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            logLink("requesting serial num");
            if (ctrl != null) {
                logLink("got service");
                BluetoothGattCharacteristic c2 = ctrl.getCharacteristic(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"));
                if (c2 != null) {
                    logLink("got characteristic");
                    enqueue(c2, null, GattOperationType.READ);
                } else {
                    logLink("Couldn't find characteristic for firmware!");
                }
            }
        }
    }

    @Override
    public void onResumeSource() {
        // Sends an LedCommand payload to the characteristic selected when reset is false.
        writeFirmware(new LedCommand(this, 500, 50, 9), false);
    }

    void writeFirmware(LedCommand led, boolean reset) {
        if (gattClient != null && gattClient.isConnected()) {
            BluetoothGattService oad = gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (oad != null) {
                final BluetoothGattCharacteristic c;
                // reset selects the characteristic ending c300, and otherwise the one ending c301.
                // The payload is set before the write is queued, so it is what the WRITE sends
                // once it reaches the head.
                if (!reset) {
                    c = oad.getCharacteristic(UUID.fromString("1a97c301-da04-11e2-b53a-00264aa53efc"));
                } else {
                    c = oad.getCharacteristic(UUID.fromString("1a97c300-da04-11e2-b53a-00264aa53efc"));
                }
                if (c != null) {
                    c.setValue(led.getPayload());
                    enqueue(c, null, GattOperationType.WRITE);
                } else {
                    logLink("Couldn't find characteristic for firmware!");
                }
            }
        }
    }

    void enqueue(BluetoothGattCharacteristic c, BluetoothGattDescriptor d, GattOperationType o) {
        // A request made while disconnected is dropped silently, with nothing logged and no entry
        // added.
        if (gattClient != null && gattClient.isConnected()) {
            GattOperation go = new GattOperation(this, c, d, o);
            logLink("Adding to queue " + go.toString());
            // If the queue already held entries, the new one just waits until dequeueOperation
            // issues it.
            operationQueue.add(go);

            // only the head of the queue is running; start it if it is the only one
            if (1 == operationQueue.size()) {
                postQueuedEvent();
            }
        }
    }

    @Override
    public void onShutdown() {
        // Only the upgrade is aborted; the connection and the queue are left as they are.
        firmwareUpgrader.abort();
    }
}
