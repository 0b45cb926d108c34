/*
 * Opens HelpTipActivity for a tapped grid cell. The cell position is passed as the int extra
 * "extra_tip", which that activity uses as its array index; for example, position 0 opens the
 * first tip.
 */
package com.bratelix.android.gtmlib.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

class TipClickListener implements AdapterView.OnItemClickListener {

	final HelpBaseActivity activity;

	TipClickListener(HelpBaseActivity activity) {
		super();
		this.activity = activity;
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		Intent intent = new Intent(activity.getBaseContext(), HelpTipActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("extra_tip", position);
		intent.putExtras(bundle);

		activity.startActivity(intent);
	}
}
