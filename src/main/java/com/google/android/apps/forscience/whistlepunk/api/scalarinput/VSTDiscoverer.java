package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;

/**
 * The service another app binds (action com.google.android.apps.forscience.whistlepunk.SCALAR_SENSOR)
 * to scan for this app's wireless sensors and observe them. Binding gives a DiscovererStub, which
 * forwards each call here.
 */
public class VSTDiscoverer extends Service {
    private ObservationController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        // ObservationController relies on the manager, so it is set up first.
        ObservationManager.initialize();
        controller = new ObservationController(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DiscovererStub(this);
    }

    /**
     * Stops every observation and any scan still running.
     */
    @Override
    public void onDestroy() {
        ObservationManager.getInstance().stopAll(this);
        if (DeviceScanner.getInstance() != null) {
            DeviceScanner.getInstance().stopScanning(this);
        }
        super.onDestroy();
    }

    /**
     * The name the client app shows for this provider: the app's label.
     */
    String getName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * Starts a device scan. Devices found go to scanCallback, then onScanFinished when the scan
     * ends.
     */
    void registerConsumer(ScanCallback2 scanCallback) throws RemoteException {
        DeviceScanner.getOrCreate(this).addListener(scanCallback);
    }

    /**
     * Each device carries one sensor, under the device's own id: a device found by the scan is
     * reported to consumer as that sensor.
     */
    void discoverSensor(Context context, String sensorId, SensorConsumer consumer) throws RemoteException {
        Sensor2 device = DeviceScanner.getOrCreate(context).getScanResult(sensorId);
        if (device != null) {
            consumer.onSensorFound(sensorId, device.getDevice().getName());
        } else {
            LogSettings.log(LogCategory.WhistlePunk, "SJ", "no scanned device for sensor id " + sensorId);
        }
    }

    SensorConnector getConnector() {
        return controller.observationStub;
    }
}
