/*
 * Stand-in for the scalar-input API's sensor observer (ISensorObserver, the type the obfuscated
 * code calls p), which no registry serves: written by hand in the shape the aidl tool gives
 * (IInterface + Binder Stub + Proxy). Descriptor and call number follow the public scalar-input
 * AIDL so a client app can pass its observer; the value travels as a double, as the callers send it.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISensorObserver extends IInterface {
    /** A new reading of the observed sensor, stamped with the time in milliseconds. */
    void onNewData(long timestamp, double value) throws RemoteException;

    abstract class Stub extends Binder implements ISensorObserver {
        static final String DESCRIPTOR = "com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorObserver";
        static final int TRANSACTION_onNewData = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local observer behind the binder, or a proxy that calls it in the other process. */
        public static ISensorObserver asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISensorObserver) {
                return (ISensorObserver) local;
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
                case TRANSACTION_onNewData:
                    data.enforceInterface(DESCRIPTOR);
                    long timestamp = data.readLong();
                    onNewData(timestamp, data.readDouble());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements ISensorObserver {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onNewData(long timestamp, double value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(timestamp);
                    data.writeDouble(value);
                    remote.transact(TRANSACTION_onNewData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
