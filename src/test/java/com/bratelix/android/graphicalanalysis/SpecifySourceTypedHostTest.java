/*
 * Drives the typed-address path of SpecifySourceActivity. The connect button's enabled state is
 * checked as the input text changes, then a URL without a port is submitted and the Sensor2 handed
 * to the started graph screen is inspected.
 */
package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SpecifySourceTypedHostTest {

    /**
     * Connect stays off until a host is typed; a typed "http://host" is opened on port 80 as a
     * network data-share source.
     */
    @Test
    public void aTypedHostOpensOnTheDefaultPort() throws Exception {
        SpecifySourceActivity activity = Robolectric.buildActivity(SpecifySourceActivity.class).setup().get();
        Button connect = (Button) activity.findViewById(R.id.connect_btn);
        EditText input = (EditText) activity.findViewById(R.id.uri_input);
        assertFalse(connect.isEnabled());
        // Whitespace alone does not count as a host, so connect must stay disabled.
        input.setText("   ");
        assertFalse(connect.isEnabled());

        input.setText("http://127.0.0.1");
        assertTrue(connect.isEnabled());
        connect.performClick();

        // Same polling as the QR test: up to 10 s of real time in 50 ms steps, idling the main
        // looper each round.
        Intent started = null;
        long end = System.currentTimeMillis() + 10000;
        while (started == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(GtmBaseActivity.class.getName(), started.getComponent().getClassName());
        started.setExtrasClassLoader(Sensor2.class.getClassLoader());
        Sensor2 source = started.getParcelableExtra("selectedDataSource");
        assertTrue(source.isRemoteSource());
        assertEquals("127.0.0.1", source.getAddress());
        // No port was typed, so port 80 is expected, the default for http.
        assertEquals(80, source.getPort());
    }
}
