/*
 * Stores the arguments of one connect or disconnect so that ObservationManager can replay it
 * later, stamped with its creation time for the two-second timeout. The manager sets
 * connectStarted on either kind to mark a request whose work has begun, as opposed to one still
 * waiting. Disconnect requests carry a null device and null listeners.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.content.Context;

import com.bratelix.android.sensor.Sensor2;

class PendingRequest {
    public boolean connectStarted;
    String sensorId;
    Context context;
    public long timestamp;
    Sensor2 device;
    ISensorObserver dataListener;
    SensorStatusListener errorCallback;
    final ObservationManager manager;

    public PendingRequest(ObservationManager manager, String sensorId, Context context, Sensor2 device, ISensorObserver dataListener, SensorStatusListener errorCallback, boolean isConnect) {
        this.manager = manager;
        this.sensorId = sensorId;
        this.context = context;
        this.device = device;
        this.dataListener = dataListener;
        this.errorCallback = errorCallback;
        this.isConnect = isConnect;
        this.timestamp = System.currentTimeMillis();
    }

    boolean isConnect;
}
