/*
 * Stand-in for the scalar-input API's connector interface (ISensorConnector), which no registry
 * serves: how a client app starts and stops observing one of this app's sensors. Its Binder side
 * is SensorConnectorStub.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.IInterface;
import android.os.RemoteException;

public interface SensorConnector extends IInterface {
    /** Starts observing sensor id: readings go to observer, connection status to listener. */
    void connect(String id, ISensorObserver observer, SensorStatusListener listener, String settingsKey)
            throws RemoteException;

    void disconnect(String id) throws RemoteException;
}
