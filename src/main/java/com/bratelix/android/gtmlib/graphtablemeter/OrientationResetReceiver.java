/*
 * After an orientation reset, updates the view layout for manual sources that are not scaled, or
 * stops collection and updates the layout for BLE and LQS sources. It then lets every executive
 * update and restores a saved orientation lock.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class OrientationResetReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	OrientationResetReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.getDataSource().isManualSource() && !activity.isManualScaled()) {
			activity.updateViewLayout();
		} else if (activity.getDataSource().isBleSource()
				|| activity.getDataSource().isLqsSource()) {
			activity.setCollectionActive(false);
			activity.updateViewLayout();
		}
		
		for (GraphTableExecutive current : activity.executives) {
			current.onUpdate();
		}
		
		// The saved orientation is applied once, and clearing the flag makes later broadcasts
		// leave orientation alone.
		if (activity.orientationLocked) {
			activity.setRequestedOrientation(activity.savedOrientation);
			activity.orientationLocked = false;
		}
		
		activity.updateActionBar();
	}
}
