/*
 * Tracks the connection and collection state of one DataSource from broadcasts about its Bluetooth
 * device. onReceive handles only broadcasts whose device equals dataWorld's sensor device, and
 * sends each action to a handler. The handlers update the inherited flags connecting, connected,
 * ready and collecting, and report to statusListener and ObservationManager. Collection is started
 * from sensorIdChanged only after sourceConnected has set connected. sourceDisconnected clears all
 * flags.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.gtmlib.dataworld.BtaSensor;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

public class GwSourceReceiver extends SensorBroadcastReceiver {

    /**
     * Cleared on every sourceDisconnected broadcast before that broadcast is handled.
     */
    boolean expectingDisconnect = false;
    public GwSourceReceiver(DataSource dataSource, SensorStatusListener statusListener) {
        super(dataSource, statusListener);
    }

    /**
     * onConnected is reported before collection starts; startCollection is skipped when dataWorld
     * already collects, so repeated events do not restart it.
     */
    private void onBleCollectionStarted() {
        try {
            statusListener.onConnected();
            if (!dataWorld.isCollecting()) {
                dataWorld.startCollection();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onSourceConnected(Context context) {
        // Connect completion is reported only when connecting is set. Afterwards the state is
        // always ready=false, connecting=false, connected=true.
        if (connecting) {
            ObservationManager.getInstance().onConnectComplete(sensor.toSerialString());
        }
        ready = false;
        connecting = false;
        connected = true;
    }

    /* Indicates disconnect complete (successful or not) */
    private void onSourceDisconnected(Context context, Intent intent) throws RemoteException {

        // A null message means a clean disconnect and goes to onDisconnected; any other value goes
        // to onError as the error text.
        String errorMessage = intent.getStringExtra("message");

        onCollectionStopped();

        if (errorMessage != null) {
            LogSettings.log(LogCategory.Regression, "SJ2", "disconnection error: " + errorMessage + " id " + sensor.toSerialString());
            statusListener.onError(errorMessage);
        } else {
            LogSettings.log(LogCategory.Regression, "SJ2", "disconnection no error "
                    + " id " + sensor.toSerialString());
            statusListener.onDisconnected();
        }

        // Only a receiver that had some connect state reports completion, so a second
        // sourceDisconnected after the flags are cleared does not call onDisconnectComplete again.
        if (connected || ready || connecting) {
            ObservationManager.getInstance().onDisconnectComplete(this, context, sensor.toSerialString());
        }

        ready = false;
        connecting = false;
        connected = false;
    }

    private void onCollectionStarted() {
        LogSettings.log(LogCategory.WhistlePunk, "GWSJ", "collection started received " + sensor.toSerialString());
        collecting = true;
    }

    private void onSensorIdChanged(Context context, Intent intent) throws RemoteException {
        // The default is the current auto id, so a broadcast without "NewSensorId" counts as no
        // change.
        int sensorId = intent.getIntExtra("NewSensorId", dataWorld.getSensor().getAutoId());
        // Looked up before the comparison but used only for the label in the mismatch message.
        BtaSensor newSensor = SensorMapLoader.getAnalogSensor(intent.getIntExtra("NewSensorId",  dataWorld.getSensor().getAutoId().intValue()), true);

        LogSettings.log(LogCategory.Regression, "SJ2", "auto id changed received " + sensor.toSerialString());

        // Example: current auto id 5 and extra 7 gives "expected <spec label>, found <label of
        // 7>". Collection is then marked stopped, observing of this sensor ends, and the text goes
        // to onError.
        if (sensorId != dataWorld.getSensor().getAutoId()) {
            StringBuilder buf = new StringBuilder();
            buf.append("expected ").append(dataWorld.getSpec().getLabel(context));
            buf.append(", found ").append(newSensor.getLabel(context));
            String msg = buf.toString();
            LogSettings.log(LogCategory.WhistlePunk, "SJ", msg);
            onCollectionStopped();
            ObservationManager.getInstance().stopObserving(sensor, context);
            statusListener.onError(msg);

        } else {
            // For the same sensor, collection starts only after sourceConnected has set connected
            // and before collectionStarted has set collecting.
            if (!collecting && connected) {
                onBleCollectionStarted();
            }
        }
    }

    private void onCollectionStopped() {
        collecting = false;
        LogSettings.log(LogCategory.WhistlePunk, "GWSJ", "collection stopped received " + sensor.toSerialString());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra("extra_ble_device");

        // Broadcasts for other devices fall to the last branch and are only logged; unknown
        // actions for this device are ignored.
        if (device != null && device.equals(dataWorld.getSensor().getDevice())) {
            try {
                if (TextUtils.equals(action, "sourceConnected")) {
                    onSourceConnected(context);
                } else if (TextUtils.equals(action, "BleDeviceInternalCollectionStarted")) {
                    onBleCollectionStarted();
                } else if (TextUtils.equals(action, "sourceDisconnected")) {
                    expectingDisconnect = false;
                    onSourceDisconnected(context, intent);
                } else if (TextUtils.equals(action, "collectionStarted")) {
                    onCollectionStarted();
                } else if (TextUtils.equals(action, "collectionStopped")) {
                    onCollectionStopped();
                } else if (TextUtils.equals(action, "sensorIdChanged")) {
                    onSensorIdChanged(context, intent);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (device == null) {
            Log.w("SJ2", "null device in gw source completion bcast recvt for action " + action);
        } else {
            LogSettings.log(LogCategory.WhistlePunk, "SJ2", "received bcast for other device " + device.getAddress() + " I work for  " + dataWorld.getSensor().getDevice().getName());
        }
    }
}
