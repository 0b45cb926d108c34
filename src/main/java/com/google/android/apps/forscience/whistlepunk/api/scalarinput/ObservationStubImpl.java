/*
 * Exposes an ObservationController through the SensorConnectorStub interface, forwarding
 * disconnect to stopObservation and connect to startObservation. A connect without a status
 * listener is logged and dropped, because the start path reports progress and failures through
 * that listener and would have nowhere to send them.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.RemoteException;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class ObservationStubImpl extends SensorConnectorStub {
    final ObservationController observer;

    ObservationStubImpl(ObservationController controller) {
        this.observer = controller;
    }

    @Override
    public void disconnect(String sensorId) {
        LogSettings.log(LogCategory.ButtonSmash, "SJ2", "remote stopobserving " + sensorId);
        observer.stopObservation(sensorId);
    }

    @Override
    public void connect(String id, ISensorObserver listener,
                        SensorStatusListener errorsTo, String connectionStringFromServer) throws RemoteException {
        if (errorsTo == null) LogSettings.log(LogCategory.WhistlePunk, "SJ", "remote sensor status listener null");
        else {
            LogSettings.log(LogCategory.ButtonSmash, "SJ2", "remote startobserving " + id);
            observer.startObservation(id, listener, errorsTo, connectionStringFromServer);
        }
    }
}
