/*
 * Tests the source type selector by clicking its rows and reading the intent it starts. Built-in
 * sensors and manual entry each hand a Sensor2 to GtmBaseActivity and finish the selector, while
 * data sharing with no Wi-Fi address shows a toast and starts nothing.
 */
package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SourceTypeSelectorActivityTest {

    /**
     * Builds a fresh selector for each call and clicks the given row. It asserts that
     * GtmBaseActivity was started and the selector is finishing, then returns the Sensor2 carried
     * in the intent.
     */
    private static Sensor2 chosen(int row) {
        SourceTypeSelectorActivity activity =
                Robolectric.buildActivity(SourceTypeSelectorActivity.class).setup().get();
        activity.findViewById(row).performClick();
        Intent gtm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GtmBaseActivity.class.getName(), gtm.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        gtm.setExtrasClassLoader(Sensor2.class.getClassLoader());
        return gtm.getParcelableExtra("selectedDataSource");
    }

    /** Built-in sensors and manual entry open the graph screen on a new experiment of that kind. */
    @Test
    public void builtInAndManualOpenTheGraphScreen() {
        Sensor2 builtIn = chosen(R.id.built_in_sensors);
        assertTrue(builtIn.isBuiltIn());
        // A new built-in experiment gets a file name that begins with the localized word for
        // experiment.
        assertTrue(builtIn.getFileName().startsWith(
                org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.the_word_experiment)));

        assertTrue(chosen(R.id.manual_entry).isManual());
    }

    /** Data sharing needs Wi-Fi: without an address the selector says so and stays. */
    @Test
    public void dataSharingWithoutWifiStays() {
        SourceTypeSelectorActivity activity =
                Robolectric.buildActivity(SourceTypeSelectorActivity.class).setup().get();
        activity.findViewById(R.id.data_sharing).performClick();

        // No Wi-Fi address is set up in this test, so the no-Wi-Fi toast must be the latest toast
        // and no activity may have been started.
        assertEquals(activity.getString(R.string.no_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
