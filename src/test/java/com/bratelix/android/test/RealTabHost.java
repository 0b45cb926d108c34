package com.bratelix.android.test;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their real code (every method calls through): Robolectric's own
 * shadows of them never put tab views into the TabWidget, which the graph/table/meter screen's
 * y-axis drawer shows and hides. Installed for all tests by robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
