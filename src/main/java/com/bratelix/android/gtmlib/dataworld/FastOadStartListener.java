package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

/**
 * 
 * Sends a pulsing light pattern to the device, followed by one that turns it off.
 * 
 */
class FastOadStartListener implements TickListener {
	FastOadStartListener(FirmwareUpgrader2 firmwareUpgrader) {
		upgrader = firmwareUpgrader;
	}

	final FirmwareUpgrader2 upgrader;

	@Override
	public void onTick() {
		// Runs on every shortTimer tick while upgrading, writing the pulsing pattern and then the
		// all-zero one.
		upgrader.device.writeFirmwareBlock(new LedPattern(upgrader.device,250,25,3), true);
		upgrader.device.writeFirmwareBlock(new LedPattern(upgrader.device,250,0,0), false);
	}
}
