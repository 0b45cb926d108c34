/*
 * Acts as the tick listener for BleReconnector's reconnect timer. It counts ticks and declares the
 * reconnect failed when the count reaches the retry limit.
 */
package com.bratelix.android.gtmlib.ble;

import com.bratelix.android.sensor.TickListener;

class ReconnectTimerTask implements TickListener {
	final BleReconnector owner;
	/**
	 * attempts only ever grows, and the instance is created once per reconnector, so the limit
	 * applies to the whole life of the reconnector.
	 */
	int maxRetries, attempts;
	
	ReconnectTimerTask(BleReconnector owner) {
		this.owner = owner;
		maxRetries = 6;
		attempts = 0;
	}
	
	@Override
	public void onTick() {
		++attempts;
		// For example, with maxRetries set to 6, ticks one to five each stop the current BLE scan
		// when sensors are supported, and the sixth tick reports failure and shuts down.
		if (attempts == maxRetries) {
			owner.log("reconnect timer in recycler popped looking for " + owner.deviceName);
			owner.callbacks.onBleReconnectFailed(owner.deviceName, owner.deviceAddress);
			owner.shutdown();
		}
		else if (owner.handler.isSensorSupported()) {
			owner.connection.stopScan();
		}
	}
}
