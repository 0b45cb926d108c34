package com.bratelix.android.gtmlib.ipc.storage;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

public class ExperimentStreams {
    /**
     * Delegates to the backend chosen once at class load. May return null when the stream cannot
     * be opened, so callers must check.
     */
    public synchronized static BufferedInputStream openInputStream(final Context applicationContext, String dir, String name, Intent intent) {
        return StreamBackend.backend.openInputStream2(applicationContext, dir, name, intent);
    }

    /**
     * Based on the parameters, either opens up a {@link BufferedOutputStream} backed by a file in the given directory, or backed by whatever uri
     * is contained in the intent.
     *
     * @param applicationContext The application context.
     * @return BufferedOutputStream
     */
    public static BufferedOutputStream openOutputStream(final Context applicationContext, String dir, String name, Intent intent) {
        // Null is returned on failure. The caller owns the returned stream and must close it.
        return StreamBackend.backend.openOutputStream2(applicationContext, dir, name, intent);
    }

}
