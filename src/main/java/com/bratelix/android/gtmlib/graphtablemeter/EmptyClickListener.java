package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

/**
 * Listener with an empty onClick; clicks on its view do nothing.
 */
class EmptyClickListener implements View.OnClickListener {
	final GtmBaseActivity activity;

	EmptyClickListener(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
	}
}
