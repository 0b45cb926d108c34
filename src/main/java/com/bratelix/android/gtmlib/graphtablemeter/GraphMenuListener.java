package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

class GraphMenuListener extends GestureHandler {
    final GraphTableController owner;

    GraphMenuListener(GraphTableController owner, Context newContext) {
        super(newContext);
        this.owner = owner;
    }

    @Override
    public boolean onSwipeLeft() {
        // close the drawer if open
        if (owner.yAxisDrawerOpen) {
            owner.toggleYAxisDrawer();
        }
        return true;
    }

    @Override
    public boolean onTap() {
        // toggle the drawer unless a graph is selected
        if (!owner.hasSelectedGraph()) owner.toggleYAxisDrawer();
        return true;
    }

    @Override
    public boolean onSwipeRight() {
        // open the drawer if not already open
        if (!owner.yAxisDrawerOpen) owner.toggleYAxisDrawer();
        return true;
    }
}
