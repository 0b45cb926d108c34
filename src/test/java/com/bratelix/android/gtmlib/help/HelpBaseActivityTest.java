/*
 * Opens HelpBaseActivity, checks that its quick-tip grid adapter holds eight items and simulates a
 * tap, then reads the recorded intent for the tip screen and the index it carries.
 */
package com.bratelix.android.gtmlib.help;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class HelpBaseActivityTest {

    /** Help shows the eight quick tips; tapping one opens it full screen. */
    @Test
    public void tappingATipOpensThatTip() {
        HelpBaseActivity activity = Robolectric.buildActivity(HelpBaseActivity.class).setup().get();
        GridView tips = (GridView) activity.findViewById(ViewIds.quick_tips);
        assertEquals(8, tips.getAdapter().getCount());

        // No item view is passed; position 5 is what the item listener gets, and the extra must
        // carry that same 5.
        tips.performItemClick(null, 5, 5);

        Intent tip = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpTipActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals(5, tip.getIntExtra("extra_tip", -1));
    }
}
