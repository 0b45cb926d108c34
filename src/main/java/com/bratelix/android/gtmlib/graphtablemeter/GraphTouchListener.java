/*
 * As soon as a touch goes down on the graph, closes the graph drawer if it is open; onDown always
 * returns true.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;

class GraphTouchListener extends GestureHandler {

    final GraphTableMeter gtm;

    GraphTouchListener(GraphTableMeter gtm, Context context) {
        super(context);
        this.gtm = gtm;
    }

    @Override
    public boolean onDown() {
        gtm.closeDrawerIfOpen();
        return true;
    }

}
