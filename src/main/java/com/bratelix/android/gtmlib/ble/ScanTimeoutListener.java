/*
 * Timer tick listener whose every tick calls the static ServiceDiscovery.reset().
 */
package com.bratelix.android.gtmlib.ble;

import com.bratelix.android.sensor.TickListener;

final class ScanTimeoutListener implements TickListener {

	@Override
	public void onTick() {
		ServiceDiscovery.reset();
	}
}
