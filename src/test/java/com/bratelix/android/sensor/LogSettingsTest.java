/*
 * Shows the logging dialog over a bare Activity, checks the first LogCategory and presses OK. It
 * then expects that category to be enabled and a message logged under it to appear in
 * Robolectric's captured log for its tag. The category must be disabled beforehand, so leftover
 * state would fail the first check.
 */
package com.bratelix.android.sensor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class LogSettingsTest {

    /** "Turn Logging On/Off": a category checked and confirmed with OK gets logged. */
    @Test
    public void aCategoryTurnedOnInTheDialogIsLogged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LogCategory category = LogCategory.values()[0];
        assertFalse(LogSettings.isEnabled(category));

        LogSettings.showLogDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued, so the choice is applied before
        // isEnabled is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LogSettings.isEnabled(category));
        LogSettings.log(category, "T", "hello");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("T")) {
            logged |= "hello".equals(item.msg);
        }
        assertTrue(logged);
    }
}
