/*
 * Hands the bound data service to HelpGwActivity and clears it on disconnect, so the activity's
 * dataService is null until the first callback after binding in onResume.
 */
package com.bratelix.android.gtmlib.help;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bratelix.android.gtmlib.dataworld.LocalBinder;

class DataServiceConnection implements ServiceConnection {
	final HelpGwActivity activity;
	DataServiceConnection(HelpGwActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a LocalBinder, or the cast throws.
		activity.dataService = ((LocalBinder) service).getService();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.dataService = null;
	}
}
