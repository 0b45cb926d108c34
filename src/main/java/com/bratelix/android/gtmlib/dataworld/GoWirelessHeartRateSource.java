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

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.ble.ConnectionState;
import com.bratelix.android.gtmlib.ble.GattClientCallback;
import com.bratelix.android.gtmlib.ble.GwGattClient;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.gtmlib.graphtablemeter.StatisticsMode;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Heart-rate data source over Bluetooth LE, which needs API 18. Each GATT request goes through
 * commandQueue, so only one asynchronous operation is in flight at a time.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GoWirelessHeartRateSource extends DataSource {

    private final String logTag = "SMGWT";
    ConnectionState connectionState;
    private String deviceAddress;
    String sensorName;
    GwGattClient gattClient;
    private RepeatingTimer pollTimer;
    private boolean neverConnected;
    boolean sourceConnected = false;
    // to allow for sequential completion of asynchronous operations
    private final Queue commandQueue = new LinkedList();

    /**
     * Static, so shared by all instances; initDataSetIds replaces it with the live column id.
     */
    static String heartRateDataSetId = "101";

    /**
     * Ids whose live values resetDataSets clears.
     */
    final ArrayList<String> dataSetIds = new ArrayList<>();

    // this implements an averaging filter in order to smooth readings
    // shown on live readout
    private List<Double> recentHeartRates = new ArrayList<>();

    // passes call back methods for GATT events
    private final GattClientCallback gattCallback = new GattCallback3(this);

    // listens for newly added data sets
    private final BroadcastReceiver dataSetAddedReceiver;

    public GoWirelessHeartRateSource(Context context) {
        super(context);
        gattClient = null;
        dataSetAddedReceiver = new SensorNameReceiver(this);
    }

    /**
     * Starts the 10 s timer only when nobody is observing yet; an existing timer is reused, with
     * its listener reset to RefreshTask.
     */
    private void startPollTimer() {
        if (!hasObservers()) {
            if (pollTimer == null) {
                pollTimer = new RepeatingTimer(10000L, false);
            }
            pollTimer.setListener(new RefreshTask(this));
            pollTimer.start();
        }
    }

    private void initDataSetIds() {
        // Looks up the columns named "111" and "777", the names used in createDataSetsAndGraph, in
        // the active data set, and assumes both exist. heartRateDataSetId is static, so this
        // overwrites it for every instance.
        heartRateDataSetId = DataWorld.getActiveDataSet().findColumnByName("111").getUniqueId();
        baseGroupId = DataWorld.getActiveDataSet().findColumnByName("777").getUniqueId();

        dataSetIds.clear();
        dataSetIds.add(baseGroupId);
        dataSetIds.add(heartRateDataSetId);
    }

    private void createDataSetsAndGraph() {
        int lastIndex = getLastColumnIndex();
        // The new data set's name gets a number one past the last column index; with a last index
        // of 2 it ends in " 3".
        DataSet dataSet = DataWorld.createDataSet("100", context.getString(R.string.data_set_name)+" "+(lastIndex+1), lastIndex);
        // create time/event data
        boolean isEventMode = DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);
        String timeEventString = context.getString(isEventMode ? R.string.event : R.string.time);
        String timeUnitsString = context.getString(R.string.time_units);
        DataWorld.addColumnToDataSet(baseGroupId,
                "%.0f",
                "777",
                timeEventString,
                0,
                dataSet.getId(),
                timeUnitsString,
                0,
                System.currentTimeMillis() / 1000, isEventMode ? SensorType.EVENT : SensorType.HRM, "");
        // create heart rate data
        String heartRateName = context.getString(R.string.heart_rate);
        String bpmUnitsString = context.getString(R.string.heart_rate_units);
        DataWorld.addColumnToDataSet(heartRateDataSetId,
                "%.0f",
                "111",
                heartRateName,
                1,
                dataSet.getId(),
                bpmUnitsString,
                0,
                System.currentTimeMillis() / 1000, SensorType.HRM, "");
        // colorize columns
        DataWorld.colorColumns(context);

        // create graph settings
        GraphSettings settings = new GraphSettings();
        settings.xLabel = "gwt_graph";
        // Time mode draws connected lines; every other mode, such as event mode, draws points.
        settings.style = DataWorld.getDataMode().equals(CollectionMode.MODE_TIME) ? DrawMode.LINES : DrawMode.POINTS;
        settings.axes = StatisticsMode.MEAN_WINDOW;
        settings.xAxis.columnIds = new ArrayList<>();
        settings.xAxis.columnIds.add(baseGroupId);
        settings.xAxis.min = boundLeft;
        settings.xAxis.max = boundRight;
        settings.yAxis.columnIds = new ArrayList<>();
        settings.yAxis.columnIds.add(heartRateDataSetId);
        settings.yAxis.min = boundBottom;
        settings.yAxis.max = boundTop;
        DataWorld.setGraph(0, settings);

        // create displays
        DataWorld.addMeter(heartRateDataSetId);

        // Kept in the same order as initDataSetIds: base group first, then heart rate.
        dataSetIds.clear();
        dataSetIds.add(baseGroupId);
        dataSetIds.add(heartRateDataSetId);
    }

    @Override
    public Object getExtra() {
        // Requires gattClient to be set; it is null from construction until attachSource,
        // resetBoundsIf or onSinkAttached runs.
        return gattClient.getDevice();
    }


    final boolean startHeartRateNotifications() {

        recentHeartRates.clear();

        // the main task here is enabling characteristic notification for
        // the heart rate measurement

        if (null == gattClient || !gattClient.isConnected()) {
            logDebug(
                    "Error startInternalCollection gwClient && gwClient.isConnected() "
                            + (gattClient != null ? gattClient.isConnected() : null));
            return false;
        }

        // enable the heart rate measurement

        // find the service
        BluetoothGattService s = gattClient.getService("0000180d-0000-1000-8000-00805f9b34fb");
        if (s == null){
            Log.e("HRM", "got null heart rate service from gwClient");
            return false;
        }

        // find the characteristic
        BluetoothGattCharacteristic c = s
                .getCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"));
        if (null == c){
            logDebug("Error startInternalCollection null == c 3");
            return false;
        }

        // Enable this characteristic for notification; first call setCharacteristicNotification()
        // and then write the CCC descriptor

        boolean ok = true;
        // c is known to be non-null here, so the else branch is not reached.
        if (c != null) {
            enqueueCommand(c,null,GattOperationType4.ENABLE);
        } else {
            logDebug("Error startInternalCollection null == c 1");
            ok = false;
        }

        return ok;
    }

    private boolean stopHeartRateNotifications() {
        boolean ok = true;

        // the main task here is disabling characteristic notification for
        // the heart rate measurement

        if (null == gattClient || !gattClient.isConnected() || !collectionNotified) {
            logDebug(
                    "stopInternal gwClient && gwClient.isConnected() "
                            + (gattClient != null ? gattClient.isConnected() : null));
        } else {
            // find the service
            BluetoothGattService s = gattClient.getService("0000180d-0000-1000-8000-00805f9b34fb");
            if (s == null){
                logDebug("stopInternal ctrl == null");
                ok = false;
            } else {
                // find the characteristic
                BluetoothGattCharacteristic c = s
                        .getCharacteristic(UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb"));
                if (null == c){
                    logDebug("stopInternal c2 == null");
                    ok = false;
                } else if (c != null) {
                    // Disable this characteristic for notification; first call setCharacteristicNotification()
                    // and then write the CCC descriptor
                    enqueueCommand(c,null,GattOperationType4.DISABLE);
                } else {
                    logDebug("stopInternal c1 == null");
                    ok = false;
                }
            }
        }
        // On success, or when there was nothing to stop, the flag is cleared. It stays set only
        // when the service or characteristic could not be found, so a later call tries again.
        collectionNotified = !ok;
        return ok;
    }


    // process the next event in the command queue
    private void postNextCommand(){
        if(!commandQueue.isEmpty()){
            GattOperation3 go = (GattOperation3) commandQueue.element();
            logDebug("posting event " + go.toString());
            switch(go.type){
            case READ:
                boolean readOk = gattClient.readCharacteristic(go.characteristic);
                logDebug("gatt.readCharacteristic ok= " + readOk);
                if (!readOk) { removeCompletedCommand(); }
                break;
            case WRITE:
                boolean writeOk = gattClient.writeCharacteristic(go.characteristic);
                logDebug("gatt.writeCharacteristic ok= " + writeOk);
                if (!writeOk) { removeCompletedCommand(); }
                break;
            case DESCRIPTOR_ENABLE:
                go.descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gattClient.writeDescriptor(go.descriptor)) { removeCompletedCommand(); }
                break;
            case ENABLE:
                // first set the characteristic notify on,
                logDebug("gatt.setCharacteristicNotification(true) ok= "
                        + gattClient.setNotification(go.characteristic, true)
                        + " chara props " + (go.characteristic.getProperties()|BluetoothGattCharacteristic.PROPERTY_NOTIFY));

                // and the descriptor write to enable notifications
                enqueueCommand(null,go.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")),GattOperationType4.DESCRIPTOR_ENABLE);
                // clear this operation from the queue
                removeCompletedCommand();
                break;
            case DESCRIPTOR_DISABLE:
                // reverse the enable action
                go.descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (!gattClient.writeDescriptor(go.descriptor)) { removeCompletedCommand(); }
                break;
            case DISABLE:
                // first set the characteristic notify off,
                gattClient.setNotification(go.characteristic, false);
                // and the descriptor write to disable notifications
                BluetoothGattDescriptor x = go.characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                x.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // As with ENABLE, this lands behind the DISABLE entry and is posted only when that
                // entry is removed just below.
                enqueueCommand(null,x,GattOperationType4.DESCRIPTOR_DISABLE);
                // clear this operation from the queue
                removeCompletedCommand();
                break;
            }
        }
    }
    /**
     * Must only be called while an entry is queued: Queue.remove() throws NoSuchElementException
     * on an empty queue. After removing, the next entry, if any, is posted.
     */
    final void removeCompletedCommand(){
        logDebug("Removing from queue " + ((GattOperation3)commandQueue.remove()).toString());
        postNextCommand();
    }

    final void resetDataSets() {
        for (String dataSetId : dataSetIds) {
            DataColumn2 column = DataWorld.getColumn(dataSetId);
            if (column != null) {
                // Null marks the column as having no live reading; the readout is refreshed once
                // after all columns are cleared.
                column.setLiveValue((Double) null);
            }
        }
        notifyLiveReadout(sensorName);
    }

    Double parseHeartRate(byte[] value, DataColumn2 dataColumn) {
        int offset = 0;
        // The first byte is the Heart Rate Measurement flags field; it may be negative as a Java
        // byte, but only bits 0 and 1 are tested, so the sign does not matter. A value array
        // shorter than the selected format (under 2 bytes for uint8, under 3 for uint16) throws
        // instead of returning null.
        int flags = value[offset++];
        boolean isUint8 = ((flags & 0x1) == 0);

        // by default, return null signifying no reading available
        Double reported = null;

        // get one or two bytes depending on the value format flag
        int hr;
        if(isUint8){
            // if the format is uint8
            hr = value[offset++] & 0xff;
        }else{
            // if the format is uint16
            hr = ByteBuffer.wrap(value, offset,2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
        }

        // if there is a valid reading
        if(0 != hr && (flags&0x2)!=0){
            // the value is already in beats per minute
            reported = (double) hr;

            // put it in the array
            recentHeartRates.add(0, reported);
            // and remove the oldest value to keep the array the same size
            while(recentHeartRates.size() > 5){
                recentHeartRates.remove(recentHeartRates.size() - 1);
            }

            // replace the result with the average
            Double sum = 0.0;
            for(Double d : recentHeartRates){
                sum += d;
            }
            // The result is the mean of the newest readings, at most 5; with only 70 and 80 stored
            // it is 75.0, so the first few results average fewer samples.
            reported = sum/recentHeartRates.size();
        }

        return reported;
    }

    /**
     * Each byte is written as a signed decimal with a leading space; {1, -1} gives " 1 -1", and
     * null gives "".
     */
    String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes)
                sb.append(" ").append(b);
        }
        return sb.toString();
    }

    private void broadcastBatteryLevel(int level) {
        Intent intent = new Intent();
        intent.setAction("batteryLevel");
        intent.putExtra("message", level);
        broadcast(intent);
    }

    void handleBatteryCharacteristic(BluetoothGattCharacteristic c) {
        // Reads one unsigned byte at offset 0, so the level is in 0..255.
        int batteryLevel = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        broadcastBatteryLevel(batteryLevel);
    }


    // put this request in the queue, and kickstart it if the queue was empty
    private void enqueueCommand(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, GattOperationType4 type) {
        // While disconnected the request is silently dropped rather than queued, so nothing stale
        // is left to post after a reconnect.
        if(gattClient == null || !gattClient.isConnected()){
            return;
        }

        GattOperation3 go = new GattOperation3(this, characteristic, descriptor, type);
        logDebug("Adding to queue " + go.toString());

        commandQueue.add(go);
        // A size of 1 means the queue was idle; when an entry is already waiting, this one is
        // posted later by removeCompletedCommand.
        if(1 == commandQueue.size()){
            postNextCommand();
        }
    }


    void logDebug(Object o) {
        LogSettings.log(LogCategory.Hrm, null, o.toString());
    }

    void broadcastFirmwareVersion(BluetoothGattCharacteristic c) {
        // Reads the whole characteristic value from offset 0 as a string.
        String firmVersion = c.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("firmwareVersion");
        intent.putExtra("message", firmVersion);
        broadcast(intent);
    }

    void broadcastHardwareVersion(BluetoothGattCharacteristic c) {
        String version = c.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("hardwareVersion");
        intent.putExtra("message", version);
        broadcast(intent);
    }

    void handleDisconnect(boolean hadError) {
        commandQueue.clear();
        stopCollection();

        String extra = null;

        if (hadError) {
            // are we just now connecting?
            if (connectionState.equals(ConnectionState.CONNECTING) || neverConnected) {
                // this is our first connect/disconnect event
                neverConnected = true;
                extra = "ErrorNeverConnected";
            }
            // we have been connected
            if (connectionState.equals(ConnectionState.CONNECTED)) {
                extra = "ErrorDisconnected";
            }
        }
        notifySourceDisconnected(extra);
        connectionState = ConnectionState.DISCONNECTED;
        sourceConnected = false;
        closeGatt();
    }

    void broadcastModelNumber(BluetoothGattCharacteristic c) {
        String modelNumber = c.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("modelNumber");
        intent.putExtra("message", modelNumber);
        broadcast(intent);
    }

    private void handleDisconnectWhileConnecting(boolean hadError) {
        // While CONNECTING this runs the full disconnect handling at once. Otherwise it only asks
        // the device to disconnect, after stopping notifications in disconnectGatt.
        if (connectionState.equals(ConnectionState.CONNECTING)) {
            // we are in the process of trying to connect when we get a
            // disconnection event
            logDebug("got disconnect while connecting. error? "+ hadError + "  current state:");
            if (null != gattClient && gattClient.isConnected()) {
                gattClient.disconnect();
            }
            handleDisconnect(hadError);
        } else {
            neverConnected = false;
            disconnectGatt();
        }
    }

    void broadcastSerialNumber(BluetoothGattCharacteristic c) {
        String serialNumber = c.getStringValue(0);
        Intent intent = new Intent();
        intent.setAction("serialNumber");
        intent.putExtra("message", serialNumber);
        broadcast(intent);
    }

    @Override
    protected GwGattClient getDataSink() {
        return gattClient;
    }

    public boolean connect3() {

        boolean success = false;
        if (null == deviceAddress) {
            Log.w(logTag, "address is not set for ble pairing");
        } else {
            logDebug("connect()");
            if (!connectionState.equals(ConnectionState.DISCONNECTED)) {
                Log.w(logTag,
                        "please disconnect and close() the device connection gatt before connecting to a new device");
            } else {
                // collectionNotified is cleared only when connect reports success; on failure it
                // keeps its old value.
                success = gattClient.connect(deviceAddress);
                if(success){
                    // make note that we are not yet recording
                    collectionNotified = false;
                }
            }
        }
        return success;
    }

    public void disconnectGatt() {

        sourceConnected = false;

        if (gattClient != null && gattClient.isConnected()) {
            if (!stopHeartRateNotifications()) {
                logDebug("Problem stopping internal data collection");
            }
            gattClient.disconnect();
        } else {
            Log.w(logTag, "gatt client not paired");
        }
    }

    public void closeGatt() {
        // Requires gattClient to be non-null. An open client is closed; an already closed one is
        // closed again only when nobody is observing.
        if(gattClient.hasGatt() && (!gattClient.isClosed() || !hasObservers())){
            gattClient.close();
        }
        commandQueue.clear();
        connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * Stores the sensor's name and starts connecting to its device, if it has one.
     */
    @Override
    public void onSensorAttached(Sensor2 sensor) {
        sensorName = sensor.getHostName();
        BluetoothDevice device = sensor.getDevice();
        if (device != null) {
            deviceAddress = device.getAddress();
            connect3();
        }
        super.onSensorAttached(sensor);
    }

    @Override
    public void addObserver(Sensor2 sensor, ISensorObserver observer) {
        super.addObserver(sensor, observer);
        // reset connection params for observing
        resetBoundsIf(sensor, true);
    }

    @Override
    public void attachSource(Sensor2 sensor, DataSource dataSource) {
        super.attachSource(sensor, dataSource);
        // if there is an address to use
        deviceAddress = sensor.getDevice() !=null ? sensor.getDevice().getAddress() : "";
        // Must be set before onSensorAttached below, because connect3 calls equals on connectionState
        // and is skipped unless it is DISCONNECTED. An address of "" is never used to connect,
        // because onSensorAttached only calls connect3 when the sensor has a device.
        connectionState = ConnectionState.DISCONNECTED; // that is, NOT connected yet
        boundLeft = 0.0;
        boundRight = 60.0;
        boundBottom = 50.0;
        boundTop = 150.0;
        // create a new gatt client
        LogSettings.log(LogCategory.Reconnect, null, " CREATING NEW GATT CLIENT");
        // Created before onSensorAttached, since connect3 uses this client to connect.
        gattClient = new GwGattClient(context, gattCallback);
        onSensorAttached(sensor);
        // start timer to monitor connection process
        startPollTimer();
        // Replaces the RefreshTask listener that startPollTimer may have set. startPollTimer
        // creates the timer only when there are no observers, and this line relies on the timer
        // existing.
        pollTimer.setListener(new PollTask(this));
        pollTimer.start();
        initDataSetIds();
        // broadcast receiver for detecting a new data set
        LocalBroadcastManager.getInstance(context).registerReceiver(
                dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
    }


    /**
     * Sets up a new gatt client, the data sets and the graph for the sensor.
     */
    @Override
    public void resetBoundsIf(Sensor2 sensor, boolean reset) {
        super.resetBoundsIf(sensor, reset);
        // if there is an address to use
        deviceAddress = sensor.getDevice() !=null ? sensor.getDevice().getAddress() : "";
        connectionState = ConnectionState.DISCONNECTED; // that is, NOT connected yet
        boundLeft = 0.0;
        boundRight = 60.0;
        boundBottom = 50.0;
        boundTop = 150.0;
        // create a new gatt client
        gattClient = new GwGattClient(context, gattCallback);
        // start timer to monitor connection process
        startPollTimer();
        createDataSetsAndGraph();
        notifySetupComplete();
        LocalBroadcastManager.getInstance(context).registerReceiver(
                dataSetAddedReceiver, new IntentFilter("DataSetAdded"));
    }

    @Override
    protected synchronized void onSinkAttached(GwGattClient client){
        gattClient = client;
        gattClient.setCallbacks(context, gattCallback);
    }

    @Override
    public void stopListening(boolean b) {
        super.stopListening(b);
        if (!b) {
            // if connectionState is not disconnected, we are waiting for connection
            if (connectionState != ConnectionState.DISCONNECTED) {
                handleDisconnectWhileConnecting(false);
            }
            // close gatt if nobody is observing
            if (!hasObservers()) {
                closeGatt();
            }
        }
        if (null != pollTimer) pollTimer.stop();
        // unregisterReceiver drops every registration of this receiver, including repeated ones
        // from attachSource, resetBoundsIf and setSensor.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(dataSetAddedReceiver);
    }


    // handles processing after a successful connect while collecting
    @Override
    public void setSensor(Sensor2 sensor, final DdsRecord session) {
        super.setSensor(sensor, session);
        // if there is an address to use
        deviceAddress = sensor.getDevice() !=null ? sensor.getDevice().getAddress() : "";
        connectionState = ConnectionState.CONNECTED; // that is, WE ARE connected
        boundLeft = 0.0;
        boundRight = 60.0;
        boundBottom = 50.0;
        boundTop = 150.0;
        if (pollTimer == null) {
            pollTimer = new RepeatingTimer(10000L, false);
        }
        pollTimer.setListener(new ReconnectTask(this));
        pollTimer.start();
        createDataSetsAndGraph();
        sourceConnected = true;
        LocalBroadcastManager.getInstance(context).registerReceiver(
                dataSetAddedReceiver, new IntentFilter("DataSetAdded"));

    }

    @Override
    public boolean isAvailable() {
        // True only from setSensor until disconnectGatt or handleDisconnect.
        return sourceConnected;
    }

    @Override
    public boolean requiresLiveReadout() {
        // Live readout is needed only while connected.
        return connectionState == ConnectionState.CONNECTED;
    }

    @Override
    public boolean isCollecting() {
        return collecting;
    }

    @Override
    public void onCollectionFinished() {
        handleDisconnectWhileConnecting(false);
    }

    @Override
    protected void notifySourceConnected() {
        Intent intent = new Intent();
        intent.setAction("sourceConnected");
        intent.putExtra("extra_ble_device", getSensor().getDevice());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    @Override
    public void onAttach() {
        // ask for software version
        if (null != gattClient && gattClient.isConnected()) {
            // Standard Device Information service; the characteristic read here is the Software
            // Revision String, and the reply comes back later through the gatt callback.
            BluetoothGattService disService = gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (disService != null) {
                BluetoothGattCharacteristic disChar = disService
                        .getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                if (disChar != null) {
                    enqueueCommand(disChar, null, GattOperationType4.READ);
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // ask for hardware version
        if (null != gattClient && gattClient.isConnected()) {
            BluetoothGattService disService = gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (disService != null) {
                BluetoothGattCharacteristic disChar = disService
                        .getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
                if (disChar != null) {
                    enqueueCommand(disChar, null, GattOperationType4.READ);
                }
            }
        }
    }

    @Override
    public void onRelease() {
        // ask for model number
        if (null != gattClient && gattClient.isConnected()) {
            BluetoothGattService disService = gattClient.getService("0000180a-0000-1000-8000-00805f9b34fb");
            if (disService != null) {
                BluetoothGattCharacteristic disChar = disService
                        .getCharacteristic(UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"));
                if (disChar != null) {
                    enqueueCommand(disChar, null, GattOperationType4.READ);
                }
            }
        }
    }

    @Override
    public void onEnable() {
        // ask for battery level
        if (null != gattClient && gattClient.isConnected()) {
            // Standard Battery service and its Battery Level characteristic.
            BluetoothGattService disService = gattClient.getService("0000180f-0000-1000-8000-00805f9b34fb");
            if (disService != null) {
                BluetoothGattCharacteristic disChar = disService
                        .getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
                if (disChar != null) {
                    enqueueCommand(disChar, null, GattOperationType4.READ);
                }
            }
        }
    }

    @Override
    public void onDisable() {
        // read the characteristic of the vendor-specific service
        if (null != gattClient) {
            BluetoothGattService disService = gattClient.getService("1a97c2f3-da04-11e2-b53a-00264aa53efc");
            if (disService != null) {
                BluetoothGattCharacteristic disChar = disService
                        .getCharacteristic(UUID.fromString("1a97c304-da04-11e2-b53a-00264aa53efc"));
                if (disChar != null) {
                    enqueueCommand(disChar, null, GattOperationType4.READ);
                }
            }
        }
    }

}
