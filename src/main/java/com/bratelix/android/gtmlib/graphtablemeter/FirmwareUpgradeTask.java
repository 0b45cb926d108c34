/*
 * Runnable posted to the UI thread by FirmwareUpgradeReceiver; it refreshes the data service and,
 * when gweaPending is set, the executives.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

class FirmwareUpgradeTask implements Runnable {
	final FirmwareUpgradeReceiver receiver;

	FirmwareUpgradeTask(FirmwareUpgradeReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		receiver.activity.dataWorldService.refresh();
		if (receiver.activity.gweaPending) {
			receiver.activity.refreshExecutives();
		}
	}
}
