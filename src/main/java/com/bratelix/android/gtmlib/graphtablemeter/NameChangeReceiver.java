/*
 * Handles the result of a sensor rename. On error it shows a short failure toast. Otherwise it
 * moves the pending name from sensorStates onto the data source's column and refreshes the action
 * bar.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;

class NameChangeReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	NameChangeReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "error" extra counts as a failure.
		boolean error = intent.getBooleanExtra("error", true);

		if (error) {
						
			Toast.makeText(context, context
					.getString(StringResources.error_ble_change_name), Toast.LENGTH_SHORT)
					.show();
			
		} else {
			// The entry is looked up and then removed under the current display name, so it must
			// be keyed by the name from before the change.
			String newName = (String) activity.sensorStates.get(activity.getDataSource()
					.getDisplayName());
			
			activity.sensorStates.remove(activity.getDataSource().getDisplayName());
			
			activity.getDataSource().setColumnName(newName);
			activity.updateActionBar();
		}
	}
}
