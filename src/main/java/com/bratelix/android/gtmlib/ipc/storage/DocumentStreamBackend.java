/*
 * Opens experiment streams through the content resolver on the devices where StreamBackend selects
 * it. Reads come from a viewed URI or from the experiment provider's "root:" document id. Writes
 * go to a plain file when there is no intent, and otherwise to the intent's URI. Failures are
 * logged or printed and yield null instead of an exception, so callers must check for null.
 */
package com.bratelix.android.gtmlib.ipc.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class DocumentStreamBackend extends StreamBackend {
    /**
     * Returns null when the resolver cannot open the URI.
     */
    private BufferedInputStream openUriInputStream(final Context applicationContext, Uri uri) {
        BufferedInputStream bis = null;
        try {
            InputStream istream = applicationContext.getContentResolver().openInputStream(uri);
            bis = new BufferedInputStream(istream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bis;
    }

    @Override
    BufferedInputStream openInputStream2(final Context applicationContext, String dir, String name, Intent intent) {
        BufferedInputStream bis = null;
        // A VIEW intent reads its data URI directly. Anything else, including a null intent, asks
        // the provider for document "root:"+name, which ExperimentProvider maps to rootDir/name.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            bis = openUriInputStream(applicationContext, intent.getData());
        } else {
            Uri dataUri = DocumentsContract.buildDocumentUri("com.bratelix.android.gtmlib.data.vstexperiments", "root:" + name);
            InputStream istream = null;
            try {
                istream = applicationContext.getContentResolver().openInputStream(dataUri);
                bis = new BufferedInputStream(istream);
            } catch (FileNotFoundException e) { e.printStackTrace(); }
        }
        return bis;
    }

    @SuppressLint("NewApi")
    @Override
    BufferedOutputStream openOutputStream2(final Context applicationContext, String dir, String name, Intent intent) {
        // With no intent the stream writes straight to dir/name, and FileOutputStream replaces any
        // existing content.
        if (intent == null) {
            File fixedFile = new File(dir, name);
            try {
                return new BufferedOutputStream(new FileOutputStream(fixedFile));
            } catch (FileNotFoundException e) {
                Log.e("ExperimentsProvider", "File not found: " + fixedFile.toString());
                e.printStackTrace();
            }
        } else {
            Uri dataUri = intent.getData();
            if (dataUri != null) {
                try {
                    // Persisting the write grant keeps the URI usable later; a SecurityException
                    // is only logged, and opening still proceeds.
                    applicationContext.getContentResolver().takePersistableUriPermission(dataUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    Log.e("ExperimentsProvider", "Failed to take uri perms for " + dataUri, e);
                }

                try {
                    // "wt" opens the document for writing and truncates it first.
                    return new BufferedOutputStream(applicationContext.getContentResolver().openOutputStream(dataUri, "wt"));
                } catch (IOException e) {
                    Log.e("ExperimentsProvider", "IOException");
                    e.printStackTrace();
                }
            }
        }
        // Reached when opening failed or the intent carried no data URI.
        return null;
    }
}
