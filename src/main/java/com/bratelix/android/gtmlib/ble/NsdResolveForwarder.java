/*
 * Passes NsdManager resolve results to the owning NsdDiscovery. A service that fails to resolve is
 * removed, and a resolved one goes to connectToService.
 */
package com.bratelix.android.gtmlib.ble;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

class NsdResolveForwarder implements NsdManager.ResolveListener {

	final NsdDiscovery owner;
	
	NsdResolveForwarder(NsdDiscovery owner) {
		this.owner = owner;
	}

	@Override
	public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
		 // The error code is dropped, and any failure removes the service from the discovered set.
		 owner.onServiceRemoved(serviceInfo);
	}

	@Override
	public void onServiceResolved(NsdServiceInfo serviceInfo) {
		owner.connectToService(serviceInfo);
	}

}
