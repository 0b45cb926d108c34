/*
 * Stand-in for the scalar-input API's connection-status callback (ISensorStatusListener), which no
 * registry serves: written by hand in the shape the aidl tool gives (IInterface + Binder Stub +
 * Proxy). Descriptor and call numbers follow the public scalar-input AIDL in its version without
 * a sensor id, which is the form the callers use.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries the four connection-status callbacks across processes, with one call number each; only
 * onError carries a string, its message. Stub answers incoming calls, and Proxy sends them through
 * a single shared call helper.
 */
public interface SensorStatusListener extends IInterface {
    void onConnecting() throws RemoteException;

    void onConnected() throws RemoteException;

    void onDisconnected() throws RemoteException;

    void onError(String message) throws RemoteException;

    abstract class Stub extends Binder implements SensorStatusListener {
        static final String DESCRIPTOR = "com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorStatusListener";
        static final int TRANSACTION_onConnecting = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onDisconnected = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local listener behind the binder, or a proxy that calls it in the other process. */
        public static SensorStatusListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SensorStatusListener) {
                return (SensorStatusListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_onConnecting || code > TRANSACTION_onError) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onConnecting:
                    onConnecting();
                    break;
                case TRANSACTION_onConnected:
                    onConnected();
                    break;
                case TRANSACTION_onDisconnected:
                    onDisconnected();
                    break;
                default:
                    onError(data.readString());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        static class Proxy implements SensorStatusListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, String message, boolean withMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (withMessage) {
                        data.writeString(message);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnecting() throws RemoteException {
                call(TRANSACTION_onConnecting, null, false);
            }

            @Override
            public void onConnected() throws RemoteException {
                call(TRANSACTION_onConnected, null, false);
            }

            @Override
            public void onDisconnected() throws RemoteException {
                call(TRANSACTION_onDisconnected, null, false);
            }

            @Override
            public void onError(String message) throws RemoteException {
                call(TRANSACTION_onError, message, true);
            }
        }
    }
}
