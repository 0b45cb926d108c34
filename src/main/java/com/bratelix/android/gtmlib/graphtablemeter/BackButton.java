/*
 * Answers a back press by hiding the outer controller's y-axis drawer, and returns true whatever
 * state the drawer was in.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

class BackButton extends GestureHandler {
    final GraphTableController outer;

    BackButton(GraphTableController self, final Context context) {
        super(context);
        outer = self;
    }

    @Override
    public boolean onBackPressed() {
        outer.hideYAxisDrawer();
        return true;
    }
}
