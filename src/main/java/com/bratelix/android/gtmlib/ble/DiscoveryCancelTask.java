/*
 * Reacts to each tick of a ServiceDiscovery timer. If the owner holds no multicast lock, it
 * cancels the running DiscoveryTask and shows an error toast. On every tick it then tries to
 * launch an activity looked up by class name inside the app's own package, and logs the error if
 * that class cannot be loaded.
 */
package com.bratelix.android.gtmlib.ble;

import android.content.Intent;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.sensor.TickListener;

class DiscoveryCancelTask implements TickListener {

	final DiscoveryTask task;
	final ServiceDiscovery owner;
	
	DiscoveryCancelTask(ServiceDiscovery owner, DiscoveryTask t) {
		this.owner = owner;
		this.task = t;
	}
	
	@Override
	public void onTick() {
		
		// A null lock means nothing is searching, so the task is interrupted and the user is told.
		if (owner.multicastLock == null) {
			task.cancel(true);
			Toast.makeText(owner.context, owner.context.getString(StringResources.unable_to_search_for_sources), Toast.LENGTH_LONG).show();
		}
		
		try {			
			// The class is loaded by name through the context's class loader, so it is found at
			// runtime rather than compile time. setPackage keeps the intent within this app.
			Intent i = new Intent(owner.context, owner.context.getClassLoader().loadClass("com.bratelix.android.graphicalanalysis.ExperimentBaseActivity"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setPackage(owner.context.getPackageName());
			owner.context.startActivity(i);
		} catch (ClassNotFoundException e) {
			GraphUtils.logError("Multicaster", "", e);
		}
		
		
	}
}
