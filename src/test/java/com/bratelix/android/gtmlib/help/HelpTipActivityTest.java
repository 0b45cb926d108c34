/*
 * Opens HelpTipActivity directly with an "extra_tip" index and checks what it shows: the title and
 * caption strings and, for tips 4 and 5, the drawable the screenshot ImageView was loaded from. It
 * also checks that the activity declares HelpBaseActivity as its parent, which Up navigation
 * resolves.
 */
package com.bratelix.android.gtmlib.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class HelpTipActivityTest {

    /** A quick tip opens full screen with its title and caption; Up goes back to the tip grid. */
    @Test
    public void showsTheChosenTipAndGoesUpToTheTips() {
        // Index 3 must select the tip_3 title and the tip_caption_3 caption.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpTipActivity.class)
                .putExtra("extra_tip", 3);
        HelpTipActivity activity = Robolectric.buildActivity(HelpTipActivity.class, intent).setup().get();

        assertEquals(activity.getString(StringResources.tip_3), activity.getActionBar().getTitle().toString());
        assertEquals(activity.getString(StringResources.tip_caption_3),
                ((TextView) activity.findViewById(ViewIds.tip_caption)).getText().toString());

        // Up (NavUtils.navigateUpFromSameTask) goes to the declared parent, and throws without one.
        Intent up = NavUtils.getParentActivityIntent(activity);
        assertEquals(HelpBaseActivity.class.getName(), up.getComponent().getClassName());
    }

    /** Tips 4 (Annotations and fits) and 5 (Select a range) each show their own screenshot. */
    @Test
    public void tipsFourAndFiveShowTheirOwnScreenshots() {
        // Indexed by tip - 4: tip 4 maps to element 0, tip 5 to element 1.
        int[] expected = { GtmDrawables.qt_snap_annotations_fits, GtmDrawables.qt_snap_select_range };
        for (int tip = 4; tip <= 5; tip++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpTipActivity.class)
                    .putExtra("extra_tip", tip);
            // Each pass builds a fresh activity, so nothing from tip 4 is seen when tip 5 is
            // checked.
            HelpTipActivity activity = Robolectric.buildActivity(HelpTipActivity.class, intent).setup().get();

            ImageView screenshot = (ImageView) activity.findViewById(ViewIds.tip_screenshot);
            // The title is the failure message, so a mismatch names the tip; getCreatedFromResId
            // is the resource id Robolectric recorded when it created the drawable.
            assertEquals(activity.getActionBar().getTitle().toString(), expected[tip - 4],
                    shadowOf(screenshot.getDrawable()).getCreatedFromResId());
        }
    }
}
