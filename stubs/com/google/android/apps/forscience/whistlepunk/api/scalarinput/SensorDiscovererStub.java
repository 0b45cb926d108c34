/*
 * Stand-in for the scalar-input API's discoverer Binder stub (ISensorDiscoverer.Stub), which no
 * registry serves: what this app's discovery service returns from onBind. Written by hand as the
 * aidl tool would. Descriptor and call numbers follow the public scalar-input AIDL
 * (scanDevices = registerConsumer, scanSensors = discoverSensor).
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answers the four discoverer calls. Each incoming binder becomes a local object or a proxy, which
 * is passed to the abstract methods. Unlike an aidl-generated Stub, it implements only IInterface
 * and has no discoverer interface, asInterface or Proxy of its own. So this app can serve a
 * discoverer binder but cannot call one.
 */
public abstract class SensorDiscovererStub extends Binder implements IInterface {
    static final String DESCRIPTOR = "com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorDiscoverer";
    static final int TRANSACTION_getName = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_registerConsumer = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_discoverSensor = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_getConnector = IBinder.FIRST_CALL_TRANSACTION + 3;

    public SensorDiscovererStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract String getName() throws RemoteException;

    /** Starts a device scan; each device found goes to scanCallback. */
    public abstract void registerConsumer(ScanCallback2 scanCallback) throws RemoteException;

    /** Looks up the sensors of device sensorId for consumer. */
    public abstract void discoverSensor(String sensorId, SensorConsumer consumer) throws RemoteException;

    public abstract SensorConnector getConnector() throws RemoteException;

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
            case TRANSACTION_getName: {
                data.enforceInterface(DESCRIPTOR);
                String name = getName();
                reply.writeNoException();
                reply.writeString(name);
                return true;
            }
            case TRANSACTION_registerConsumer:
                data.enforceInterface(DESCRIPTOR);
                registerConsumer(ScanCallbackProxy.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            case TRANSACTION_discoverSensor: {
                data.enforceInterface(DESCRIPTOR);
                String sensorId = data.readString();
                discoverSensor(sensorId, SensorConsumer.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getConnector: {
                data.enforceInterface(DESCRIPTOR);
                SensorConnector connector = getConnector();
                reply.writeNoException();
                reply.writeStrongBinder(connector != null ? connector.asBinder() : null);
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Calls a client's scan callback (the public AIDL's IDeviceConsumer) across processes;
     * ScanCallback2 itself is this app's interface and has no Binder side of its own.
     */
    static class ScanCallbackProxy implements ScanCallback2 {
        static final String DESCRIPTOR = "com.google.android.apps.forscience.whistlepunk.api.scalarinput.IDeviceConsumer";
        static final int TRANSACTION_onDeviceFound = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onScanFinished = IBinder.FIRST_CALL_TRANSACTION + 1;

        private final IBinder remote;

        ScanCallbackProxy(IBinder remote) {
            this.remote = remote;
        }

        static ScanCallback2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ScanCallback2) {
                return (ScanCallback2) local;
            }
            return new ScanCallbackProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void onDeviceFound(String deviceId, String deviceName, PendingIntent pendingIntent) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(deviceId);
                data.writeString(deviceName);
                if (pendingIntent != null) {
                    data.writeInt(1);
                    pendingIntent.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                remote.transact(TRANSACTION_onDeviceFound, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void onScanFinished() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                remote.transact(TRANSACTION_onScanFinished, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
