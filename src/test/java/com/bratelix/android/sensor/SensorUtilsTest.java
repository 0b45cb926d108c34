package com.bratelix.android.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class SensorUtilsTest {

    /** New experiments get a name no saved experiment has: "Run", "Run 2" taken gives "Run 3". */
    @Test
    public void newExperimentNamesSkipSavedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String dir = SensorUtils.getDataModelDir(context);
        assertTrue(new File(dir).isDirectory());
        assertTrue(new File(dir, "Run").createNewFile());
        assertTrue(new File(dir, "Run 2").createNewFile());

        assertEquals("Run 3", SensorUtils.uniqueFileName(context, "Run 1"));
        assertEquals("Other", SensorUtils.uniqueFileName(context, "Other"));
        assertEquals("Run (2)", SensorUtils.makeUnique(Arrays.asList("Run"), "Run", true));
    }
}
