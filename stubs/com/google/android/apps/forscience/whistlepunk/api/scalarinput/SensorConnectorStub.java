/*
 * Stand-in for the scalar-input API's connector Binder stub (ISensorConnector.Stub), which no
 * registry serves: written by hand as the aidl tool would. Descriptor and call numbers follow the
 * public scalar-input AIDL (startObserving = connect, stopObserving = disconnect).
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answers connect and disconnect calls from a client. Unlike an aidl-generated Stub, it has no
 * asInterface or Proxy, so this app can serve a connector binder but cannot call one.
 */
public abstract class SensorConnectorStub extends Binder implements SensorConnector {
    static final String DESCRIPTOR = "com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorConnector";
    static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 1;

    public SensorConnectorStub() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_connect: {
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                ISensorObserver observer = ISensorObserver.Stub.asInterface(data.readStrongBinder());
                SensorStatusListener listener = SensorStatusListener.Stub.asInterface(data.readStrongBinder());
                connect(id, observer, listener, data.readString());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_disconnect:
                data.enforceInterface(DESCRIPTOR);
                disconnect(data.readString());
                reply.writeNoException();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
