/*
 * Checks the QR path of SpecifySourceActivity. Clicking the scan button must request a scan as an
 * activity for result. Feeding the scanned host:port back through receiveResult must then start
 * the graph screen with a Sensor2 for that address and port. The start arrives asynchronously, so
 * the test polls with real sleeps.
 */
package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class SpecifySourceActivityTest {
    /**
     * The QR button asks a scanner app for a scan; the text it hands back is resolved and opens
     * the graph screen on that address and port.
     */
    @Test
    public void aScannedAddressOpensTheSourceAtThatAddress() throws Exception {
        SpecifySourceActivity activity = Robolectric.buildActivity(SpecifySourceActivity.class).setup().get();
        // Both the camera permission and the camera feature are granted before the click, so the
        // button can issue the scan request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        activity.findViewById(R.id.qr_scan_btn).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(scan);
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // The test pins the exact request code the activity uses for its scan request.
        assertEquals(195543262, scan.requestCode);

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "127.0.0.1:5000"));
        // Polls for up to 10 s of real time, sleeping 50 ms and idling the main looper each round,
        // since the started intent only appears after work posted back to the main thread runs.
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(GtmBaseActivity.class.getName(), started.getComponent().getClassName());
        Sensor2 source = started.getParcelableExtra("selectedDataSource");
        assertEquals("127.0.0.1", source.getAddress());
        assertEquals(5000, source.getPort());
    }
}
