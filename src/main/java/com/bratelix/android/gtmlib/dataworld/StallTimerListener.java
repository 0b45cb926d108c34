package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.TickListener;

/**
 * Runs on each longTimer tick (60 s). It aborts the upgrade when currentBlock has not moved since
 * the previous tick.
 */
class StallTimerListener implements TickListener {
	final FirmwareUpgrader2 upgrader;
	private boolean disconnectWarned;
	private boolean firstCycle;

	StallTimerListener(FirmwareUpgrader2 up) {
		upgrader = up;
		firstCycle = true;
		disconnectWarned = false;
	}

	@Override
	public void onTick() {
		upgrader.device.logOad("stall timer popped current blocks: "
				+ upgrader.getCurrentBlock() + " total blox "
				+ upgrader.getBloxTotal() + " last block count: "
				+ upgrader.getLastBlockCount() + " state " + upgrader.state.toString());
		// ignore the first longTimer call
		if (firstCycle) {
			firstCycle = false;
			upgrader.device.logOad("ignoring oad stall timer because we are in the zeroth cycle");
		} else {
			if (upgrader.state.equals(UpgradeState.STATE_EXPECTING_RECONNECT)) {
				upgrader.device.logOad("ignoring oad stall timer because we are waiting for the user to reconnect the device");
			} else if (!disconnectWarned
					&& upgrader.getCurrentBlock() == upgrader.getBloxTotal()
					&& upgrader.state.equals(UpgradeState.STATE_EXPECTING_DISCONNECT)) {
				disconnectWarned = true;
				upgrader.device.logOad("ignoring oad stall timer because we are in the EXPECTING DISCO state for the first time");
			} else if (disconnectWarned) {
				// we were expecting a disconnect, it didn't happen, the device
				// is gone or not responding
				upgrader.device.logOad("ready to disconnect and still stalled, is the device on?");
				upgrader.abort();
			} else if (upgrader.getCurrentBlock() == upgrader
					.getLastBlockCount()) {
				upgrader.device.logOad("general case stall");
				// the counter is the same, the device ceased to respond, give up
				upgrader.abort();
			} else {
				// take note of how far along we have progressed
				upgrader.device.logOad("general case progress");
				// Progress was made, so this count becomes the baseline for the next tick.
				upgrader.setLastBlockCount(upgrader.getCurrentBlock());
			}
		}
	}
}
