/*
 * Drives ExperimentProvider directly, as the documents framework would, over plain files in the
 * directory SensorUtils.getDataModelDir returns. One test seeds seven files one minute apart and
 * reads the recents cursor. The other creates a document, writes through the returned descriptor,
 * tries a name with a parent-directory step and then deletes. Each call to provider() makes a new
 * instance with the same authority and permissions.
 */
package com.bratelix.android.gtmlib.ipc.docsprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(AppTestRunner.class)
public class ExperimentProviderTest {

    /**
     * Exported, granting URI permissions and guarded by MANAGE_DOCUMENTS for both reading and
     * writing, as a documents provider is declared; Robolectric's create attaches this info and
     * starts the provider.
     */
    private static ExperimentProvider provider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.bratelix.android.gtmlib.data.vstexperiments";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(ExperimentProvider.class).create(info).get();
    }

    /** Recents shows the six newest saved experiments, newest first. */
    @Test
    public void recentsAreTheSixNewestExperiments() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(SensorUtils.getDataModelDir(context));
        for (int i = 1; i <= 7; i++) {
            File f = new File(dir, "Run " + i);
            assertTrue(f.createNewFile());
            // Modification times rise by 60,000 ms per file, so Run 7 is newest and Run 1 oldest;
            // keeping six leaves Run 1 out and puts Run 2 last.
            assertTrue(f.setLastModified(1_000_000_000_000L + i * 60_000L));
        }

        Cursor c = provider().queryRecentDocuments("root:", null);

        assertEquals(6, c.getCount());
        c.moveToFirst();
        assertEquals("Run 7", c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        assertEquals("root:Run 7", c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
        assertEquals("application/x-sqlite-3", c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
        c.moveToLast();
        assertEquals("Run 2", c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
        c.close();
    }

    /** Another app creates, writes and deletes an experiment; names that leave the folder are refused. */
    @Test
    public void createsWritesAndDeletesOnlyInsideTheFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(SensorUtils.getDataModelDir(context));
        ExperimentProvider provider = provider();

        String id = provider.createDocument("root:", "application/x-sqlite-3", "Shared run");
        assertEquals("root:Shared run", id);
        // Mode "w" opens the new file for writing; the three bytes go straight to it through the
        // descriptor, giving a file length of 3.
        ParcelFileDescriptor pfd = provider.openDocument(id, "w", null);
        try (FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
            out.write(new byte[]{1, 2, 3});
        }
        pfd.close();
        assertEquals(3, new File(dir, "Shared run").length());

        try {
            // A name with "../" would land beside the experiments folder, so FileNotFoundException
            // is expected and no file may appear in the parent.
            provider.createDocument("root:", "application/x-sqlite-3", "../escaped");
            fail("a name outside the experiments folder was accepted");
        } catch (FileNotFoundException expected) {
        }
        assertFalse(new File(dir.getParentFile(), "escaped").exists());

        provider.deleteDocument(id);
        assertFalse(new File(dir, "Shared run").exists());
    }
}
