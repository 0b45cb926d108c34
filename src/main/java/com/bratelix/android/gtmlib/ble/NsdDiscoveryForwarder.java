/*
 * Passes NsdManager discovery events on to the owning NsdDiscovery. It keeps the discovering flag
 * in step with the manager, forwards found and lost services, and treats a failed start or stop as
 * a discovery error.
 */
package com.bratelix.android.gtmlib.ble;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

class NsdDiscoveryForwarder implements NsdManager.DiscoveryListener {

	final NsdDiscovery owner;
	
	NsdDiscoveryForwarder(NsdDiscovery owner) {
		this.owner = owner;
	}
	
	@Override
	public void onDiscoveryStarted(String serviceType) {
		// This is the only place discovering becomes true, so stop works only after the manager
		// confirms the start.
		owner.discovering = true;
	}

	@Override
	public void onDiscoveryStopped(String serviceType) {
		owner.discovering = false;
	}

	@Override
	public void onServiceFound(NsdServiceInfo serviceInfo) {
		owner.onServiceFound(serviceInfo);
	}

	@Override
	public void onServiceLost(NsdServiceInfo serviceInfo) {
		owner.onServiceLost(serviceInfo);
	}

	@Override
	public void onStartDiscoveryFailed(String serviceType, int errorCode) {
		// The error code is dropped, so start and stop failures both end in the same cleanup and
		// toast.
		owner.onDiscoveryError();
	}

	@Override
	public void onStopDiscoveryFailed(String serviceType, int errorCode) {
		owner.onDiscoveryError();
	}

}
