/*
 * Writes text to a file in the data-model directory through ExperimentStreams and reads it back
 * byte for byte. It also checks that opening a name that does not exist gives null rather than an
 * exception.
 */
package com.bratelix.android.gtmlib.ipc.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.bratelix.android.sensor.SensorUtils;

import org.robolectric.RuntimeEnvironment;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;

@RunWith(AppTestRunner.class)
public class ExperimentStreamsTest {
    @Test
    public void writesAFileAndReadsItBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = SensorUtils.getDataModelDir(context);
        // Closing at the end of the try block flushes the buffered stream; reading earlier could
        // see a partial file.
        try (BufferedOutputStream out = ExperimentStreams.openOutputStream(context, dir, "run.ga", null)) {
            out.write("x,y\n1,2\n".getBytes("UTF-8"));
        }
        try (BufferedInputStream in = ExperimentStreams.openInputStream(context, dir, "run.ga", null)) {
            assertEquals("x,y\n1,2\n", new String(in.readAllBytes(), "UTF-8"));
        }
        // The UTF-8 text is eight bytes, one per character, so the file must be exactly 8 long.
        assertEquals(8, new File(dir, "run.ga").length());
    }

    @Test
    public void aMissingFileOpensAsNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(ExperimentStreams.openInputStream(context, context.getFilesDir().getAbsolutePath(), "none.ga", new Intent()));
    }
}
