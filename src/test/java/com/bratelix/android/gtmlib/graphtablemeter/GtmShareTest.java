package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Sharing from the table view of a manual-entry source: the typed rows are exported as CSV, in the
 * table's column order, and offered to other apps.
 */
@RunWith(AppTestRunner.class)
public class GtmShareTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DataWorld.clearAll();
    }

    private GtmBaseActivity open() {
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        Intent intent = new Intent(app, GtmBaseActivity.class)
                .putExtra("selectedDataSource", new Sensor2(app, SensorType.MANUAL));
        GtmBaseActivity activity = Robolectric.buildActivity(GtmBaseActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharingTheTableExportsTheTypedRowsAsCsv() throws Exception {
        GtmBaseActivity activity = open();
        activity.setViewState(DisplayMode.TABLE, false, true);
        DataColumn2 x = DataWorld.getColumn("101");
        DataColumn2 y = DataWorld.getColumn("102");
        x.setText(activity, 0, "1", false);
        y.setText(activity, 0, "4", false);
        x.setText(activity, 1, "2", false);
        y.setText(activity, 1, "9", false);

        activity.onStoragePermissionGranted();
        assertTrue(activity.isSharing());
        for (int i = 0; i < 100 && activity.isSharing(); i++) {
            Thread.sleep(50);
            idle();
        }

        assertFalse(activity.isSharing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains(x.getColumnName()));
        assertTrue(lines.get(0).contains(y.getColumnName()));
        assertEquals("1" + GraphUtils.getCsvSeparator() + "4", lines.get(1));
        assertEquals("2" + GraphUtils.getCsvSeparator() + "9", lines.get(2));
    }
}
