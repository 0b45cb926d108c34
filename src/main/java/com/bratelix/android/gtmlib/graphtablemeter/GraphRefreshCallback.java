/*
 * Decides what a press on the graph meant once the tick fires. If an existing helper covers the
 * pressed x position, that helper is selected and tapped; otherwise inactive helpers are dropped
 * and a new examine helper is added at that position.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.sensor.TickListener;

class GraphRefreshCallback implements TickListener {
    final GraphView view;

    GraphRefreshCallback(GraphView graphView) {
        this.view = graphView;
    }

    @Override public void onTick() {
        boolean reusableMarker = true;
        if (!view.settings.traces.isEmpty()) {
            int ntraces = view.settings.traces.size();
            // The list is walked from its end, so when several helpers are hit, the one last in
            // the list wins.
            for (int i = ntraces - 1; i >= 0; i--) {
                GraphHelper option = (GraphHelper) view.settings.traces.get(i);
                if (option.isHitAt(view.pressWorldX)) {
                    view.selectHelper(option);
                    view.deselectHelpers();
                    option.onTap(view.getGtmBaseActivity(), view);
                    reusableMarker = false;
                    break;
                }
            }
        }
        if (reusableMarker) {
            view.removeInactiveHelpers();
            GraphHelperExamine examine = new GraphHelperExamine(view.getContext(), view.pressWorldX);
            view.addHelper(examine, true, true);
        }
        view.tapCount = 0;
    }
}
