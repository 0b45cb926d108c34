/*
 * Builds a VerticalTextView with one label set, measures it with no size limit and checks its
 * measured width against the 16sp text size read from resources. Native graphics mode lets
 * Robolectric measure the text with real fonts.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rotated y-axis legend is as wide as one line of its 16sp text.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerticalTextViewTest {
    @Test
    public void theLegendIsOneTextLineWide() {
        VerticalTextView legend = new VerticalTextView(RuntimeEnvironment.getApplication());
        List<LabelSet> sets = new ArrayList<>();
        sets.add(new LabelSet("Temperature (°C)", "Temp (°C)", "Temp", Arrays.asList(0xff0000ff)));
        legend.setItems(sets, true);
        // UNSPECIFIED with size 0 places no bound, so the view reports its own preferred size.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        legend.measure(unspecified, unspecified);
        float textSize = RuntimeEnvironment.getApplication().getResources()
                .getDimension(com.bratelix.android.gtmlib.DimenResources.textsize_16sp);
        // The width is the text's height plus 10 pixels.
        assertTrue(legend.getMeasuredWidth() > 10);
        // Twice the text size plus 10 is a loose ceiling; at a text size of 20 px the width may be
        // up to 50 px.
        assertTrue(legend.getMeasuredWidth() <= textSize * 2 + 10);
    }
}
