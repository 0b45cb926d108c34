/*
 * Receives classic Bluetooth discovery broadcasts for the dialog. A found device whose name starts
 * with LabQuest Stream is buffered in latestScanDevices for the next tick and its address is added
 * to streamDevices; other devices are ignored. When discovery finishes and a source is pending,
 * the connection is completed through finishConnect.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DiscoveryReceiver extends BroadcastReceiver{

    final BleSourceDialogFragment owner;

    DiscoveryReceiver(final BleSourceDialogFragment _owner) {
        owner = _owner;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            final BluetoothDevice bt = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);


            // Checking the device and its name for null first avoids a crash on devices that
            // report no name.
            if (bt != null && bt.getName() != null && bt.getName().startsWith("LabQuest Stream")) {

                if (!owner.latestScanDevices.contains(bt)) {
                    owner.logBle("FRESH", "adding "+ bt.getName()+" " + bt + " to the list");
                    owner.logBle("STALE", "adding "+ bt.getName()+" " + bt + " to the list");

                    owner.latestScanDevices.add(bt);
                }
                owner.streamDevices.add(bt.getAddress());

                if (!owner.latestScanDevices.contains(bt)) {
                    owner.logBle("FRESH", "adding "+ bt.getName()+" " + bt + " to the list");
                    owner.logBle("STALE", "adding "+ bt.getName()+" " + bt + " to the list");

                    owner.latestScanDevices.add(bt);
                }
            }


        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            // Without a pending source the finish event means only that a round ended, so nothing
            // happens.
            if (owner.pendingSource != null) {
                owner.finishConnect();
            }
        }
    }
}
