/*
 * Timer tick callback that calls the owner's onEnable each time it fires.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

class DeferredConnectAction implements TickListener {

	final BleDataWorld owner;

	DeferredConnectAction(final BleDataWorld owner) {
		this.owner = owner;
	}

	@Override
	public void onTick() {
		owner.onEnable();
	}

}
