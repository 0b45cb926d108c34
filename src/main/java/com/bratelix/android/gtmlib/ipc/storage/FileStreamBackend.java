/*
 * Opens experiment streams with plain java.io files. Reads use the intent's data URI path when
 * there is one, and otherwise dir/name. Writes go to dir/name only when no intent is given. Errors
 * are printed and null is returned.
 */
package com.bratelix.android.gtmlib.ipc.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileStreamBackend extends StreamBackend {
    private BufferedInputStream openFileInputStream(Uri uri) {
        // Only the URI's path is used, so this works for URIs whose path is a local filesystem
        // path.
        File file = new File(uri.getPath());

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bis;
    }

    @Override
    BufferedInputStream openInputStream2(final Context applicationContext, String dir, String name, Intent intent) {
        BufferedInputStream bis = null;
        // A missing intent or data URI falls back to the fixed dir/name file.
        if (intent == null || intent.getData() == null) {
            File ds = new File(dir, name);
            try {
                bis = new BufferedInputStream(new FileInputStream(ds));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            bis = openFileInputStream(intent.getData());
        }
        return bis;
    }

    @Override
    BufferedOutputStream openOutputStream2(final Context applicationContext, String dir, String name, Intent intent) {
        // Any non-null intent skips writing entirely and returns null.
        if (intent == null) {
            File fixedFile = new File(dir, name);
            try {
                return new BufferedOutputStream(new FileOutputStream(fixedFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
