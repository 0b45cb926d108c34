/*
 * Click handler for an x-axis mode button. It is ignored while a graph is selected; otherwise it
 * hides the y-axis drawer and shows an XAxisChoiceDialog for this listener's mode through the
 * controller's activity.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ModeButtonClickListener implements View.OnClickListener {
    final GraphTableController owner;
    final int mode;

    ModeButtonClickListener(GraphTableController owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(View _v) {
        if (owner.hasSelectedGraph()) {
            // if a graph is selected, then ignore this click
            return;
        } else {
            owner.hideYAxisDrawer();
            XAxisChoiceDialog dial = XAxisChoiceDialog.newInstance(mode);
            owner.activity.showDialog(dial);
        }
    }
}
