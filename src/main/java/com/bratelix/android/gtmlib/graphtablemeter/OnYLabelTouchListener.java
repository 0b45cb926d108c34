/*
 * Turns gestures on the y-axis label of the graph at index into drawer actions, all ignored while
 * a graph is selected. A touch down toggles the drawer when it is open. A tap records index as
 * selectedTab and toggles the drawer. A swipe toggles it when it is closed.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

class OnYLabelTouchListener extends GestureHandler {
    final GraphTableMeter gtm;
    final int index;

    OnYLabelTouchListener(GraphTableMeter gtm, Context context, int index) {
        super(context);
        this.gtm = gtm;
        this.index = index;
    }

    @Override
    public boolean onDown() {
        if (gtm.drawerOpen && !gtm.hasSelectedGraph()) {
            // close the drawer when it is open
            gtm.toggleDrawer();
        }

        return true;
    }
    @Override
    public boolean onTap() {
        if (!gtm.hasSelectedGraph()) {
            // selectedTab is set before toggling, so later actions in the drawer refer to this
            // label's graph.
            gtm.selectedTab = index;
            gtm.toggleDrawer();
        }
        return true;
    }

    @Override
    public boolean onSwipe() {
        if (!gtm.drawerOpen && !gtm.hasSelectedGraph()) {
            gtm.toggleDrawer();
        }
        return true;
    }

}
