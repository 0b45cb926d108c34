/*
 * Turns remote start and stop requests for a sensor id into calls on the shared
 * ObservationManager. Stopping parses the id into a RemoteSensorId and passes it on with the
 * discoverer's base context. Starting first looks for a Sensor2 that DeviceScanner has cached. If
 * none is cached, it rebuilds one from the fields parsed out of the id, caches it and carries on
 * the same way. ObservationManager.initialize() must have run first, because getInstance() returns
 * null until then.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RemoteSensorId;
import com.bratelix.android.sensor.Sensor2;

class ObservationController {
    final VSTDiscoverer discoverer;
    final SensorConnectorStub observationStub;


    public ObservationController(VSTDiscoverer discoverer) {
           this.discoverer = discoverer;
        // Built here so that the stub remote callers talk to routes back into this controller.
        observationStub = new ObservationStubImpl(this);
    }

    public void stopObservation(String id) {
        LogSettings.log(LogCategory.WhistlePunk, "SJ", "stopping observation for id " + id);
        ObservationManager.getInstance().stopObserving(new RemoteSensorId(id), discoverer.getBaseContext());
    }


    public void startObservation(String id, ISensorObserver listener,
                                 SensorStatusListener errorsTo, String connectionStringFromServer) throws RemoteException {
        LogSettings.log(LogCategory.WhistlePunk, "VST", "starting observation for sensor id " + id);
        Sensor2 device = DeviceScanner.getOrCreate(discoverer.getBaseContext()).getScanResult(id);
        if (device != null) {
            device.setConnection(new RemoteSensorId(id));
            Log.d("TAG", "auto id " + device.getAutoId() + " sensor id " + id);
            ObservationManager.getInstance().startObserving(id, discoverer.getBaseContext(), device, listener, errorsTo);
        }
        else {
            // Rebuild path: the id itself carries the wireless address, source type and auto id,
            // so a Sensor2 can be recreated without a fresh scan.
            LogSettings.log(LogCategory.WhistlePunk, "VST", "device not found in device scanner, must have destroyed SJ app and reopened it.");
            RemoteSensorId rsi = new RemoteSensorId(id);
            BluetoothManager manager = (BluetoothManager) discoverer.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            BluetoothDevice d = adapter.getRemoteDevice(rsi.address);
            if (d != null) {
                Sensor2 remoteDevice = new Sensor2(discoverer.getBaseContext(), rsi.sourceType, rsi.autoId);
                remoteDevice.setConnection(rsi);
                remoteDevice.setDevice(d);
                // An auto id of -1 is not copied onto the device; any other value is set
                // explicitly.
                if(rsi.autoId != -1) {
                    remoteDevice.setAutoId(rsi.autoId);
                }
                // Caching the device under the same id lets the next start for this id take the
                // found branch above.
                DeviceScanner.addScanResult(id, remoteDevice);

                ObservationManager.getInstance().startObserving(id, discoverer.getBaseContext(), remoteDevice, listener, errorsTo);
            } else {
                errorsTo.onError("cannot create remote device for given wireless address " + rsi.address);
            }
        }


    }
}
