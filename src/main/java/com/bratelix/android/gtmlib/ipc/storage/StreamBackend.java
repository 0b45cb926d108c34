/*
 * Abstract stream opener. A single instance, chosen once when the class loads, serves every
 * ExperimentStreams call.
 */
package com.bratelix.android.gtmlib.ipc.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

abstract class StreamBackend {
    public static final StreamBackend backend = createBackend();

    private static StreamBackend createBackend() {
        // The document backend needs API 19 or later and an incremental build string other than
        // "920375"; other devices get the file backend.
        if ((Build.VERSION.SDK_INT >= 19) && !TextUtils.equals(Build.VERSION.INCREMENTAL, "920375")) {
            return new DocumentStreamBackend();
        } else {
            return new FileStreamBackend();
        }
    }

    abstract BufferedInputStream openInputStream2(final Context applicationContext, String dir, String name, Intent intent);
    abstract BufferedOutputStream openOutputStream2(final Context applicationContext, String dir, String name, Intent intent);
}
