/*
 * Action mode callback that shows the prediction menu and sends its clear item, and the end of the
 * mode, to the activity's current executive.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.bratelix.android.gtmlib.MenuIds;
import com.bratelix.android.gtmlib.ViewIds;

class ClearActionModeCallback implements ActionMode.Callback {
	final GtmBaseActivity activity;

	ClearActionModeCallback(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;

		final int itemId = item.getItemId();
		if (itemId == ViewIds.menu_clear) {
			// The clear item calls the executive's onSelect; any other item id returns false, so
			// the framework keeps handling it.
			activity.getCurrentExecutive().onSelect();
			result = true;
		}

		return result;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(MenuIds.prediction, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// However the mode ends, onSwitch(false) goes to whichever executive is current at that
		// moment.
		activity.getCurrentExecutive().onSwitch(false);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return false;
	}
}
