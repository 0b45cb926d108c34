/*
 * Applies a choice from the view-mode list: it maps the chosen position to a DisplayMode, sets it
 * on the activity, and refreshes the hint state when that changes the default graph mode. The
 * digital flag selects a list that starts with the digital meter, which moves every other mode
 * down one position. Choosing the current position only dismisses the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.DialogInterface;

import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;

class ViewModeClickListener implements DialogInterface.OnClickListener {
  final ViewStateDialog owner;
  final int currentIndex;
  final boolean digital;
  final GtmBaseActivity activity;
  ViewModeClickListener(ViewStateDialog owner, int currentIndex, boolean digital, GtmBaseActivity activity) {
    this.owner = owner;
    this.currentIndex = currentIndex;
    this.digital = digital;
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (currentIndex != which) {
      DisplayMode newState = DisplayMode.NONE;
      // For example, position 2 gives GRAPH_1 in the digital list and GRAPH_2 otherwise; position
      // 5 exists only in the digital list, and an unlisted position leaves NONE.
      switch (which) {
        case 0:
          newState = digital ? DisplayMode.METER_DIGITAL : DisplayMode.TABLE;
          break;
        case 1:
          newState = digital ? DisplayMode.TABLE : DisplayMode.GRAPH_1;
          break;
        case 2:
          newState = digital ? DisplayMode.GRAPH_1 : DisplayMode.GRAPH_2;
          break;
        case 3:
          newState = digital ? DisplayMode.GRAPH_2 : DisplayMode.GRAPH_3;
          break;
        case 4:
          newState = digital ? DisplayMode.GRAPH_3 : DisplayMode.TABLE_GRAPH;
          break;
        case 5:
          newState = DisplayMode.TABLE_GRAPH;
          break;
      }

      // Update the hint state only if the default graph mode changed.
      DisplayMode oldDefault = DataWorld.getDefaultGraphMode();
      activity.setViewState(newState, true, false);
      if (oldDefault != DataWorld.getDefaultGraphMode()) {
        activity.setHintState(false, true);
      }
    }
    dialog.dismiss();
  }
}
