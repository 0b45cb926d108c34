/*
 * Stand-in for the scalar-input API's sensor consumer (ISensorConsumer), which no registry serves:
 * the callback a client app hands in when it asks for a device's sensors. Written by hand in the
 * shape the aidl tool gives (IInterface + Binder Stub + Proxy). Descriptor and call number follow
 * the public scalar-input AIDL; its behaviour and appearance parcelables, which the callers don't
 * give, travel as null.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SensorConsumer extends IInterface {
    /** A sensor was found: sensorId finds it again later, name is shown to the user. */
    void onSensorFound(String sensorId, String name) throws RemoteException;

    abstract class Stub extends Binder implements SensorConsumer {
        static final String DESCRIPTOR = "com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorConsumer";
        static final int TRANSACTION_onSensorFound = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local consumer behind the binder, or a proxy that calls it in the other process. */
        public static SensorConsumer asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SensorConsumer) {
                return (SensorConsumer) local;
            }
            return new Proxy(binder);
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
                case TRANSACTION_onSensorFound: {
                    data.enforceInterface(DESCRIPTOR);
                    String sensorId = data.readString();
                    onSensorFound(sensorId, data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements SensorConsumer {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSensorFound(String sensorId, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sensorId);
                    data.writeString(name);
                    data.writeInt(0); // no behaviour
                    data.writeInt(0); // no appearance
                    remote.transact(TRANSACTION_onSensorFound, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
