/*
 * Listens for Bluetooth discovery broadcasts for the stream selector activity and writes straight
 * into its shared collections. Each found device whose name starts with the expected prefix is
 * added once to knownSources, using that list's contains check to skip repeats. When discovery
 * finishes, the activity opens its GTM screen only if a source has already been selected;
 * otherwise the broadcast is ignored.
 */
package com.bratelix.android.graphicalanalysis;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Monitors status changes in BLE discovery.
class BleDeviceFoundReceiver extends BroadcastReceiver {

    final LQStreamSelectorActivity activity;

    BleDeviceFoundReceiver(LQStreamSelectorActivity activity) {
        this.activity = activity;
    }

    /**
     * Records each LabQuest Stream device that is found and hands off to the
     * activity once discovery finishes with a source selected.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice ble = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (ble != null) {
                // getName() can return null for a device that advertises no name, so it is checked
                // before startsWith.
                if (ble.getName() != null && ble.getName().startsWith("LabQuest Stream")) {
                    if (!activity.knownSources.contains(ble)) {
                        activity.logBle("FRESH", "adding " + ble.getName() + " " + ble + " to the list");
                        activity.logBle("STALE", "adding " + ble.getName() + " " + ble + " to the list");
                        activity.knownSources.add(ble);
                    }
                    // Added on every sighting, including repeats, unlike knownSources above;
                    // BleScanUpdater later lists only seen devices whose address is in this
                    // collection.
                    activity.activeSources.add(ble.getAddress());
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            if (activity.selectedSource!= null) {
                activity.openGtmActivity();
            }
        }
    }
}
