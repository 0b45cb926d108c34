/*
 * Connects a Bluetooth sensor over an insecure RFCOMM socket and feeds its readings into DataWorld
 * through a SensorHandlerThread. attachSource or resetBoundsIf calls connectSocket, which starts a
 * SocketConnectTask and a retry timer. On each tick the SocketConnectCallback checks the socket
 * and, once it is connected, builds the Ngio and the handler thread. Local broadcasts then flip
 * the shared package-private connected flag: DeviceOpenedReceiver sets it and
 * ConnectionBrokenReceiver clears it. The handler thread must exist before collection starts or
 * stops, or before disconnect runs.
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

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ble.SocketConnectTask;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.ngio.Ngio;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Data source that connects to a sensor over a Bluetooth RFCOMM socket and reads it through Ngio.
 */

public class BluetoothSensorSource extends DataSource {

    /**
     * Static ids shared by every instance: each one names a manual column and is also the axis
     * column id in addManualGraph.
     */
    private static String xColumnId = "101";
    private static String yColumnId = "102";
    Ngio ngio;
    BluetoothSocket socket;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Cleared by resetBoundsIf and by ConnectionBrokenReceiver.
     */
    boolean pending;
    /**
     * SocketConnectCallback is the listener on each tick; it stops this timer once the socket
     * connects or the connect task finishes.
     */
    final RepeatingTimer connectRetryTimer = new RepeatingTimer(300, false);

    // Marks the source connected once the device has been opened.
    private final BroadcastReceiver deviceOpenedReceiver = new DeviceOpenedReceiver(this);

    /**
     * Set by onConfig or by SocketConnectCallback once the socket connects; disconnect,
     * startCollection and stopCollection call through it, so it must be set before they run.
     */
    SensorHandlerThread sensorHandler = null;

    /**
     * LinkedHashMap keeps keys in insertion order; reconcileConfig fills it and getProperties
     * returns it.
     */
    Map sensorMap = new LinkedHashMap();

    private final ArrayList pendingItems = new ArrayList();

    /**
     * One receiver serves both the broken-connection and device-closed actions, so both end in
     * handleConnectionAction.
     */
    private final BroadcastReceiver connectionBrokenReceiver = new ConnectionBrokenReceiver(this);
    /**
     * Set true by DeviceOpenedReceiver or setKeepAlive; cleared by disconnect, attachSource,
     * handleConnectionAction and ConnectionBrokenReceiver.
     */
    boolean connected = false;

    public BluetoothSensorSource(Context context) {
        super(context);
        /*
        Register for broken-connection, device-opened and device-closed broadcasts.
         */

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        localBroadcastManager.registerReceiver(connectionBrokenReceiver, new IntentFilter("NGIO_BROKEN_CONNECTION"));

        localBroadcastManager.registerReceiver(deviceOpenedReceiver, new IntentFilter("NGIO_DEVICE_OPENED"));

        localBroadcastManager.registerReceiver(connectionBrokenReceiver, new IntentFilter("NGIO_DEVICE_CLOSED"));

    }

    /**
     * Sets up a manual data set with x and y columns and creates a manual data graph
     */
    private void addManualGraph() {
        //add the manual data set.
        String nameStr = context.getString(StringResources.data_set_name);
        DataSet dataSet = DataWorld.createDataSet("100", nameStr, 0);

        //add the manual columns for the x and y axes.
        String xlabel = context.getString(StringResources.x);
        // The "%.0f" format prints values with no decimal places.
        DataWorld.addColumnToDataSet(xColumnId, "%.0f", "101", xlabel, 0, dataSet.getId(), "", 0, System.currentTimeMillis(), SensorType.MANUAL, "");
        String ylabel = context.getString(StringResources.y);
        DataWorld.addColumnToDataSet(yColumnId, "%.0f", "102", ylabel, 1, dataSet.getId(),"", 0, System.currentTimeMillis(), SensorType.MANUAL, "");
        DataWorld.removeTimeColumns(context);

        GraphSettings settings = new GraphSettings();
        settings.xLabel = "manual_graph";
        settings.style = DrawMode.POINTS;
        settings.xAxis.columnIds = new ArrayList<>();
        settings.xAxis.columnIds.add(xColumnId);
        settings.xAxis.min = 0.0;
        settings.xAxis.max = 10.0;
        settings.yAxis.columnIds = new ArrayList<>();
        settings.yAxis.columnIds.add(yColumnId);
        settings.yAxis.min = 0.0;
        settings.yAxis.max = 10.0;
        // Installs the settings as graph 0: manual x against manual y, drawn as points, with both
        // axes running from 0 to 10.
        DataWorld.setGraph(0, settings);
    }

    private void disconnect() {
        connected=false;
        // The flag is cleared before the close request, so requiresLiveReadout reports false at
        // once.
        sensorHandler.requestDeviceClose();
    }

    /**
     * Stops collection first, then passes the broadcast action (broken connection or device
     * closed) on to listeners, so they can tell which event happened.
     */
    final void handleConnectionAction(String intentAction){
        stopCollection();

        notifySourceDisconnected(intentAction);
        connected=false;

    }

    @Override
    public Object getExtra() {
        return sensor.getDevice();
    }

    @Override
    public SensorHandlerThread getConfig() {
        return sensorHandler;
    }

    @Override
    public Map getProperties() {
        return sensorMap;
    }

    /**
     * Does nothing while connected. Otherwise it opens an RFCOMM socket, starts the connect task
     * off the main thread and starts the retry timer. It returns false if the socket cannot be
     * created, otherwise true.
     */
    public boolean connectSocket() {
        // While connected, no new socket or timer is started and the call still returns true.
        if (!connected) {

            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = manager.getAdapter();

            try {
                LogSettings.log(LogCategory.Ichabod, null, "about to create socket");
                // The socket comes from the attached sensor's device, so attachSource must have
                // set the sensor first.
                socket = sensor.getDevice().createInsecureRfcommSocketToServiceRecord(UUID.fromString("b88b507b-0ede-41e7-8e3f-d78dad1b32f0"));
                LogSettings.log(LogCategory.Ichabod, null, "done creating socket");
            } catch (IOException e) {
                LogSettings.log(LogCategory.Ichabod, null, "coulndt create socket");
                return false;
            }

            SocketConnectTask connectTask = new SocketConnectTask(context, sensor, socket);
            // The thread-pool executor lets the blocking connect run in parallel rather than queue
            // behind other AsyncTasks on the serial executor.
            connectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Each call installs a new callback bound to this task, so the attempt count starts
            // again at zero.
            connectRetryTimer.setListener(new SocketConnectCallback(this, connectTask));

            connectRetryTimer.start();
            return true;
        }
        return true;
    }

    @Override
    public BluetoothSocket getSocket() {
        return socket;
    }

    @Override
    public void onSocketConnected(BluetoothSocket socket) {
        this.socket = socket;

    }

    @Override
    public void attachSource(Sensor2 sensorOption, DataSource source) {

        super.attachSource(sensorOption, source);
        // Clearing the flag makes the following connectSocket open a new socket even after an
        // earlier connection.
        connected = false;

        //connect
        connectSocket();

    }

    @Override
    public void resetBounds(Sensor2 dataType, DdsRecord dataBounds) {
        // dataBounds is ignored; a reset is always done.
        resetBoundsIf(dataType, true);
    }


    @Override
    public void resetBoundsIf(Sensor2 dataType, boolean reset) {
        super.resetBoundsIf(dataType, reset);
        if (sensor.getDevice() == null) {
            LogSettings.log(LogCategory.Ichabod, null, "BLUE DEVICE NULL");
        }
        collecting = false;

        // Clears the meters; a manual graph is added only when reset is true.
        DataWorld.setMeters((List) null);
        if (reset) {
            addManualGraph();
        }
        // Both notifications carry the device name, so the sensor's device must not be null here.
        notifyCollectionStarted(sensor.getDevice().getName());
        notifyLiveReadout(sensor.getDevice().getName());

        pending = false;
        if (!connected) {
            // Reconnects only when no open device has been reported.
            connectSocket();
        }
    }

    @Override
    public void onConfig(SensorHandlerThread sensorHandler) {
        this.sensorHandler = sensorHandler;
    }

    @Override
    public void reconcileConfig(Map old, Map newC) {

        // A null old map adds nothing. If either map is empty, all old entries are copied.
        // Otherwise only the first new key gets the first old column: old {1: colA, 2: colB} and
        // new {5: …} put 5 → colA.
        if (old != null) {
            if (newC.isEmpty() || old.isEmpty()) {
                sensorMap.putAll(old);
            } else {
                Iterator oldIt = old.keySet().iterator();
                SensorColumn2 col = null;
                if (oldIt.hasNext()) {
                    col = (SensorColumn2) old.get((Integer) oldIt.next());
                }

                Iterator newIt = newC.keySet().iterator();
                if (newIt.hasNext()) {
                    Integer obj = (Integer) newIt.next();
                    sensorMap.put(obj, col); //only pull out first column info
                }

            }
        }

    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean requiresLiveReadout() {
        // Live readout is needed only while the device is reported open.
        return connected;
    }

    @Override
    public void startCollection() {
        super.startCollection();

        // Polling is requested only in time mode; other modes just run the base startCollection.
        if (DataWorld.getDataMode().equals(CollectionMode.MODE_TIME)) {
            sensorHandler.requestPolling();
        }
    }


    @Override
    public void stopCollection() {

        // The handler's beginRecording is called only when collection was running on entry, before
        // the base class stops it.
        if (collecting) {
            sensorHandler.beginRecording();
        }
        super.stopCollection();

    }

    @Override
    public boolean isCollecting() {
        return collecting;
    }

    @Override
    public void onCollectionFinished() {

        // A hard stop, so a connected device is also closed.
        stopListening(false);

    }

    @Override
    public void stopListening(boolean softStop) {
        // A soft stop leaves the device open but still unregisters both receivers below.
        if (connected && !softStop) {
            LogSettings.log(LogCategory.Ichabod, null, "SHUTTING DOWN SMLQS");
            disconnect();
        }

        LocalBroadcastManager localBroadCastManager = LocalBroadcastManager.getInstance(context);

        localBroadCastManager.unregisterReceiver(connectionBrokenReceiver);
        localBroadCastManager.unregisterReceiver(deviceOpenedReceiver);

        super.stopListening(softStop);

    }

    @Override
    public void setKeepAlive(boolean keepBleAlive) {
        // Marks the source connected whatever the argument is.
        connected = true;
        super.setKeepAlive(keepBleAlive);
    }

    @Override
    protected void notifySourceConnected() {

        Intent i = new Intent();
        // The broadcast carries no extras and goes only through the app-local broadcast manager.
        i.setAction("sourceConnected");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.context);
        localBroadcastManager.sendBroadcast(i);


    }


}
