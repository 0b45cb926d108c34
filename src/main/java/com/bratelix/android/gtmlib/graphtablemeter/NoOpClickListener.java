/*
 * Click listener that ignores every click; it stores the activity but never reads it.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class NoOpClickListener implements View.OnClickListener {
	final GtmBaseActivity activity;

	NoOpClickListener(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// no operation click
	}
}
