/*
 * Keeps connect and disconnect work for each sensor id in order, so a new request is held back
 * while the opposite one is still running for the same sensor. Each id has at most one receiver in
 * observations and at most one PendingRequest in each of connecting and disconnecting. A request
 * that arrives while the opposite one runs is stored unstarted, and onConnectComplete or
 * onDisconnectComplete replays it. A request left running for over two seconds makes the next call
 * for that id drop all of its state. Public mutators lock the manager, then connecting, then
 * disconnecting, in that order.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.gtmlib.dataworld.DataSourceFactory;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RemoteSensorId;
import com.bratelix.android.sensor.Sensor2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ObservationManager {
    /**
     * Null until initialize() runs; getInstance() does not create it.
     */
    private static ObservationManager instance = null;

    /**
     * Creates the manager on the first call only; later calls keep the existing one.
     */
    public static void initialize() {
        if (instance == null) instance = new ObservationManager();
    }

    public static ObservationManager getInstance(){
        return instance;
    }

    /**
     * One receiver per sensor id with an active or stopping observation. An entry is added only
     * once a connect actually starts. It is removed on disconnect completion, on timeout, by
     * forgetSensor or by stopAll.
     */
    Map<String, SensorBroadcastReceiver> observations = new LinkedHashMap<>();


    /**
     * Connect requests keyed by sensor id. An entry stays from the start request until
     * onConnectComplete, and its connectStarted flag tells a running connect apart from one
     * waiting on a disconnect.
     */
    private LinkedHashMap<String, PendingRequest> connecting = new LinkedHashMap<String, PendingRequest>();
    /**
     * Disconnect requests, keyed the same way; an unstarted entry here waits for
     * onConnectComplete.
     */
    private LinkedHashMap<String, PendingRequest> disconnecting = new LinkedHashMap<String, PendingRequest>();

    private ObservationManager() {

    }

    /**
     * Replays a connect that waited for a disconnect. The entry is removed first so that
     * startObserving sees no connect in progress and starts it afresh with the stored arguments; a
     * RemoteException is only printed.
     */
    private synchronized void runDeferredConnect(PendingRequest req) {
        try {
            synchronized (connecting) {
                connecting.remove(req.sensorId);
                LogSettings.log(LogCategory.ButtonSmash, "SJ2", "deferred pairing taking place now " + req.sensorId);
                startObserving(req.sensorId, req.context, req.device, req.dataListener, req.errorCallback);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays a waiting disconnect. The null context is only read in stopObserving's timed-out
     * branch, which is not reached here because the entry was just removed.
     */
    private synchronized void runDeferredDisconnect(PendingRequest req) {
        synchronized (disconnecting) {
            disconnecting.remove(req.sensorId);
            LogSettings.log(LogCategory.ButtonSmash, "SJ2", "deferred disco taking place now " + req.sensorId);
            stopObserving(new RemoteSensorId(req.sensorId), null);
        }
    }

    private boolean isNotConnecting(String sensorId) {
        boolean notConnecting = !connecting.containsKey(sensorId);
        LogSettings.log(LogCategory.ButtonSmash, "SJ2", sensorId + " not connecting " + notConnecting);
        return notConnecting;
    }

    private boolean isNotDisconnecting(String sensorId) {
        boolean notDisconnecting = !disconnecting.containsKey(sensorId);
        LogSettings.log(LogCategory.ButtonSmash, "SJ2", sensorId + " not discoing " + notDisconnecting);
        return notDisconnecting;
    }

    /**
     * Drops all pending state for the id, tells its listener the earlier disconnect did not
     * finish, and removes its receiver. An id without an entry in observations only loses its
     * pending state.
     */
    private void forgetSensor(String sensorId) {
        // Removed first so its context can be used for unregistering; only a pending connect's
        // context is used for that.
        PendingRequest pendingConnect = connecting.remove(sensorId);
        disconnecting.remove(sensorId);
        SensorBroadcastReceiver receiver = observations.remove(sensorId);
        if (receiver != null) {
            if (pendingConnect != null && pendingConnect.context != null) {
                LocalBroadcastManager.getInstance(pendingConnect.context).unregisterReceiver(receiver);
            }
            try {
                receiver.statusListener.onError("previous disconnection not completed");
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
    }

    // true when the pending request was started more than two seconds ago
    private boolean isTimedOut(String sensorId, boolean connect) {

        // Callers check that the entry exists first, because get on a missing id returns null and
        // reading timestamp would throw. Example: a request stamped at 10000 ms is timed out at
        // 12001 but not at 12000.
        return connect ? (System.currentTimeMillis() - connecting.get(sensorId).timestamp) > 2000 : (System.currentTimeMillis() - disconnecting.get(sensorId).timestamp) > 2000;
    }

    /**
     * True only for a disconnect that is stored but not yet started, meaning one waiting for a
     * connect to finish.
     */
    private boolean hasPendingDisconnect(String sensorId) {
        PendingRequest pending = disconnecting.get(sensorId);
        boolean hasPending = false;
        if (pending != null) {
            if (!pending.connectStarted) {
                hasPending = true;
            }
        }

        LogSettings.log(LogCategory.ButtonSmash, "SJ2", (!hasPending ? "no" : "") + " pending disconnect " + sensorId);
        return hasPending;

    }

    /**
     * The same test for connects: true only while a connect waits on a disconnect.
     */
    private boolean hasPendingConnect(String sensorId) {
        PendingRequest pending = connecting.get(sensorId);
        boolean hasPending = false;
        if (pending != null) {
            if (!pending.connectStarted) {
                hasPending = true;
            }
        }

        LogSettings.log(LogCategory.ButtonSmash, "SJ2", (!hasPending ? "no" : "") + " pending connect " + sensorId);
        return hasPending;

    }

    /**
     * Iterates over a copy because stopObserving can remove entries from observations during the
     * loop. Clearing afterwards makes isObserving return false for every id at once.
     */
    public void stopAll(Context context) {
        Set<String> extant = new LinkedHashSet<>(observations.keySet());
        for (String deviceId : extant) {
            LogSettings.log(LogCategory.WhistlePunk, "SJ2", "shutting down sensor " + deviceId);
            stopObserving(new RemoteSensorId(deviceId), context);
        }
        observations.clear();


    }

    /**
     * Called once a stop has finished. It unregisters the receiver with the given context, forgets
     * the id, then replays any connect that was queued behind this disconnect.
     */
    public synchronized void onDisconnectComplete(SensorBroadcastReceiver receiver, Context context, String sensorId) {
        synchronized (connecting) {
            synchronized (disconnecting) {
                LogSettings.log(LogCategory.ButtonSmash, "SJ2", "disco complete " + sensorId);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
                observations.remove(sensorId);
                disconnecting.remove(sensorId);
                if (hasPendingConnect(sensorId)) {
                    PendingRequest pending = connecting.get(sensorId);
                    runDeferredConnect(pending);
                }

            }
        }
    }


    /**
     * Ids without a receiver in observations are ignored. A started stop leaves the receiver
     * registered; its removal happens in onDisconnectComplete.
     */
    public synchronized void stopObserving(RemoteSensorId rsi, Context context) {
        String sensorId = rsi.toSerialString();
        synchronized (connecting) {

            synchronized (disconnecting) {
                try {
                    if (observations.containsKey(rsi.toSerialString())) {

                        if (!isNotDisconnecting(rsi.toSerialString())) {
                            // A disconnect younger than two seconds is left to finish, so a
                            // repeated stop does nothing.
                            if (isTimedOut(rsi.toSerialString(), false)) {
                                LogSettings.log(LogCategory.ButtonSmash, "SJ2", "pending discos has been running too long for " + sensorId);
                                SensorBroadcastReceiver stale = observations.remove(rsi.toSerialString());
                                disconnecting.remove(rsi.toSerialString());
                                connecting.remove(rsi.toSerialString());
                                // A null context, as passed by runDeferredDisconnect, skips
                                // unregistering.
                                if (context != null) {
                                    LocalBroadcastManager.getInstance(context).unregisterReceiver(stale);
                                }
                                stale.statusListener.onError("previous disconnection not completed");
                            }
                        } else {
                            // Recorded before the connect check so that onConnectComplete can find
                            // and replay it if a connect is still running.
                            PendingRequest disconnect = new PendingRequest(this, rsi.toSerialString(), context, null, null, null, false);
                            disconnecting.put(rsi.toSerialString(), disconnect);

                            if (!isNotConnecting(rsi.toSerialString())) {
                                // A connect still inside its two seconds keeps this disconnect
                                // waiting unstarted.
                                if (isTimedOut(rsi.toSerialString(), true)) {
                                    LogSettings.log(LogCategory.ButtonSmash, "SJ2", "pending conn has been running too long for " + sensorId);

                                    // forgetSensor also drops the disconnect just recorded, so
                                    // this call ends without stopping anything further.
                                    forgetSensor(sensorId);
                                }
                            } else {

                                // Marked started so that hasPendingDisconnect does not replay it
                                // when a connect completes.
                                disconnect.connectStarted = true;

                                SensorBroadcastReceiver sensorReceiver = observations.get(rsi.toSerialString());
                                LogSettings.log(LogCategory.ButtonSmash, "SJ2", "stopObserving " + rsi);
                                sensorReceiver.dataWorld.stopListening(false);


                            }
                        }

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Clears the connect entry and, if a stop was queued behind it, runs that stop now.
     */
    public synchronized void onConnectComplete(String sensorId) {
        LogSettings.log(LogCategory.ButtonSmash, "SJ2", "conn complete " + sensorId);
        synchronized (connecting) {

            synchronized (disconnecting) {
                connecting.remove(sensorId);
                if (hasPendingDisconnect(sensorId)) {
                    PendingRequest pending = disconnecting.get(sensorId);
                    runDeferredDisconnect(pending);
                }
            }
        }
    }


    /**
     * A second call for an id that is already connecting is ignored, unless that connect is over
     * two seconds old; then all of the id's state is dropped. A new connect waits in connecting
     * while a disconnect runs, until onDisconnectComplete replays it.
     */
    public synchronized void startObserving(String sensorId, Context context, Sensor2 device, ISensorObserver dataListener, SensorStatusListener errorCallback) throws RemoteException {

        synchronized (connecting) {
            synchronized (disconnecting) {
                LogSettings.log(LogCategory.ButtonSmash, "SJ2", "startObserving " + sensorId);
                if (isNotConnecting(sensorId)) {
                    // Recorded first so that a stop arriving before completion sees a connect in
                    // progress and waits.
                    PendingRequest connect = new PendingRequest(this, sensorId, context, device, dataListener, errorCallback, true);
                    connecting.put(sensorId, connect);
                    if (!isNotDisconnecting(sensorId)) {
                        if (isTimedOut(sensorId, false)) {
                            LogSettings.log(LogCategory.ButtonSmash, "SJ2", "pending discos has been running too long for " + sensorId);

                            // forgetSensor also removes the connect just stored, so nothing starts
                            // on this call.
                            forgetSensor(sensorId);
                        }
                    } else {
                        // Marked started so that onDisconnectComplete will not replay it.
                        connect.connectStarted = true;
                        ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                        DataSource source = DataSourceFactory.create(context, sensorId, device, dataListener);
                        LogSettings.log(LogCategory.WhistlePunk, "SJ", "startObserving for rsi " + sensorId + " sds auto id " + device.getAutoId() + " src typ e" + device.getType().toString());
                        SensorBroadcastReceiver rcvr = null;
                        // Only Bluetooth devices get a receiver; other devices end in onError
                        // below, with their connect entry removed.
                        if (device.usesBluetooth()) {

                            rcvr = new GwSourceReceiver(source, errorCallback);
                        } else {
                            Log.w("SJ", "isnot remote observer");
                        }
                        if (rcvr != null) {
                            errorCallback.onConnecting();

                            // Each register call adds one more filter for the same receiver, and a
                            // single unregisterReceiver later removes all six.
                            LocalBroadcastManager.getInstance(context).registerReceiver(rcvr,
                                    new IntentFilter("sourceConnected"));
                            LocalBroadcastManager.getInstance(context).registerReceiver(rcvr,
                                    new IntentFilter("sourceDisconnected"));
                            LocalBroadcastManager.getInstance(context).registerReceiver(rcvr,
                                    new IntentFilter("BleDeviceInternalCollectionStarted"));
                            LocalBroadcastManager.getInstance(context).registerReceiver(rcvr,
                                    new IntentFilter("collectionStarted"));
                            LocalBroadcastManager.getInstance(context).registerReceiver(rcvr,
                                    new IntentFilter("collectionStopped"));
                            LocalBroadcastManager.getInstance(context).registerReceiver(rcvr,
                                    new IntentFilter("sensorIdChanged"));
                            // Stored before onSensorAttached so stopObserving can find the receiver
                            // once the source starts reporting.
                            observations.put(sensorId, rcvr);

                            source.onSensorAttached(device);
                        } else {
                            // Removed so that a later start for this id is not blocked as already
                            // connecting.
                            connecting.remove(sensorId);
                            errorCallback.onError("no support for " + sensorId + " of type " + device.getType().toString() + " .... yet.");
                        }

                    }

                } else {
                    // Reached on a duplicate start while a connect is running.
                    if (isTimedOut(sensorId, true)) {
                        LogSettings.log(LogCategory.ButtonSmash, "SJ2", "pending discos has been running too long for " + sensorId);

                        forgetSensor(sensorId);
                    }
                }

            }
        }
    }

    /**
     * Returns false for unknown ids; otherwise returns the receiver's connected flag.
     */
    public boolean isObserving(String sensorId) {
        return observations.containsKey(sensorId) ? observations.get(sensorId).connected : false;
    }


}
