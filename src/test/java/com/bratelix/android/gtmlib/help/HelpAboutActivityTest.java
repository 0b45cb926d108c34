/*
 * Starts HelpAboutActivity through Robolectric's full lifecycle setup and compares the version
 * line with a fixed string. It then clicks the store button and inspects the intent the activity
 * asked to start. The expected text is literal, so it must follow any change to the app's version
 * name or code.
 */
package com.bratelix.android.gtmlib.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class HelpAboutActivityTest {

    /** About shows the installed version and its store button opens this app's listing. */
    @Test
    public void showsTheVersionAndOpensTheStoreListing() {
        HelpAboutActivity activity = Robolectric.buildActivity(HelpAboutActivity.class).setup().get();

        String version = ((TextView) activity.findViewById(ViewIds.version_text)).getText().toString();
        assertEquals("Version 1.0 (build 1)", version);

        View play = activity.findViewById(ViewIds.help_about_play_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Robolectric records started activities instead of launching them; this returns the
        // oldest one not yet read.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }
}
