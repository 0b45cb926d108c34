/*
 * Timer tick callback that replays a stored service discovery status into
 * handleServicesDiscovered, used on the delayed ARC path.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class ServiceDiscoveryRetry implements TickListener {
	final GattCallbackHandler2 owner;
	final int status;

	ServiceDiscoveryRetry(final GattCallbackHandler2 owner, final int status) {
		this.owner = owner;
		this.status = status;
	}

	@Override
	public void onTick() {
		owner.handleServicesDiscovered(status);
	}

}
