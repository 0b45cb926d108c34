/*
 * Stand-in for the scalar-input API's sensor consumer (ISensorConsumer), which no registry serves:
 * the callback a client app hands in when it asks for a device's sensors. Written by hand in the
 * shape the aidl tool gives; no caller here calls its found-sensor method yet, so it carries none.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SensorConsumer extends IInterface {

    abstract class Stub extends Binder implements SensorConsumer {
        static final String DESCRIPTOR = "com.google.android.apps.forscience.whistlepunk.api.scalarinput.ISensorConsumer";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local consumer behind the binder, or a proxy for the one in the other process. */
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

        static class Proxy implements SensorConsumer {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
