/*
 * Pauses the activity's executives on every global layout pass of the view tree that this listener
 * is registered on.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final GtmBaseActivity activity;

	LayoutListener(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		activity.pauseExecutives();
	}
}
