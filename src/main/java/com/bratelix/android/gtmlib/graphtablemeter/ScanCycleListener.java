/*
 * Runs one scan cycle per timer tick. Devices seen again in the last round lose their staleness
 * count, devices still missing count up, and newly missing ones start at one. It then merges the
 * round into knownDevices, rebuilds foundDevices, empties the buffer, redraws the list and starts
 * the next scan, in that order.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.TickListener;

import java.util.Set;

class ScanCycleListener implements TickListener {

    final BleSourceDialogFragment owner;

    ScanCycleListener(final BleSourceDialogFragment _owner) {
        owner = _owner;
    }

    @Override
    public void onTick() {
        if (owner.latestScanDevices.isEmpty()) {
            Log.w("BLE", "no Go devices found in last scan");
        }
        // Matching is by address string; staleDevices serves here only as a scratch list of
        // devices that reappeared.
        for (final BluetoothDevice bt : owner.latestScanDevices) {
            owner.logBle("FRESH", "inspecting "+ bt.getName() +" " + bt.getAddress() + " in latest buffer");
            for (final BluetoothDevice bt2 : owner.stalenessCounts.keySet()) {
                owner.logBle("FRESH", "\tcomparing to "+ bt.getName() +" " + bt2.getAddress() + " in staleness map");
                if (bt2.getAddress().equals(bt.getAddress())) {
                    owner.staleDevices.add(bt2);
                }
            }
        }

        // Removal waits until the loops above end, so stalenessCounts is not changed while its key
        // set is iterated.
        for (final BluetoothDevice bluetoothDevice : owner.staleDevices) {
            owner.logBle("FRESH", "removing "+ bluetoothDevice.getName() +" from staleness map because it is in the latest disco buffer");
            owner.stalenessCounts.remove(bluetoothDevice);
        }

        // as the clock ticks, we increment staleness of each device in the staleness map
        final Set<BluetoothDevice> oldBuffer = owner.stalenessCounts.keySet();

        // From here staleDevices holds only devices whose count reaches STALE_SCAN_LIMIT: a device
        // first missing in tick 1 starts at 1, then counts 2, 3, 4, and turns gray at 5 in tick 5.
        owner.staleDevices.clear();

        for (final BluetoothDevice ble : oldBuffer) {
            owner.logBle("STALE", "staleness map contains "+ble.getName() +" "+ble.getAddress());
            // increment each existing staleness count
            int count = owner.stalenessCounts.get(ble) + 1;
            // Replacing the value of an existing key leaves the key set unchanged, so this put is
            // allowed while iterating oldBuffer.
            owner.stalenessCounts.put(ble, count);

            if (count >= BleSourceDialogFragment.STALE_SCAN_LIMIT) {
                owner.staleDevices.add(ble);
            }
        }

        // for each known device, if the device is not in the latest disco results and also doesn't have an entry in the staleness map, then we record it as stale for the first time
        for (final BluetoothDevice ble : owner.knownDevices) {
            if (!owner.latestScanDevices.contains(ble) && !owner.stalenessCounts.containsKey(ble)) {
                owner.logBle("STALE", "adding "+ ble.getName()+" to staleness map because it is not "+
                        "in the latest disco buffer" );
                // Added after the increment loop, so a new entry stays at exactly 1 this tick.
                owner.stalenessCounts.put(ble, 1);
            }
        }

        // Merging follows the staleness checks, which rely on knownDevices holding only devices
        // from earlier rounds.
        owner.knownDevices.addAll(owner.latestScanDevices);

        owner.foundDevices.clear();

        Sensor2 connectingOrConnected = owner.getConnectedSource();

        for (final BluetoothDevice bt : owner.knownDevices) {
            owner.logBle("FRESH", "gwt SOURCE: "+bt.getName());
            if (bt != null) {
                // While the source reports connected, every device is skipped, so foundDevices
                // stays empty and the list falls back to the splash.
                if (connectingOrConnected != null && connectingOrConnected.isConnected()) {
                    owner.logBle("FRESH", "skipping becazsue we are connectING to it already "+ owner.getConnectedSource().getLabel());
                    continue;
                }
                Float temperatureC = owner.readings.get(bt.getAddress());

                owner.logBle("FRESH", "temp for "+bt.getName()+" is " + temperatureC);

                if (bt.getName() != null) {

                    // now, we check if the device is on the radar
                    if (owner.celsiusDevices.contains(bt.getAddress())) {
                        owner.foundDevices.add(bt);
                    } else if (owner.hrmDevices.contains(bt.getAddress())) {
                        owner.foundDevices.add(bt);
                    } else if (owner.millivoltDevices.contains(bt.getAddress())) {
                        owner.foundDevices.add(bt);
                    } else if (owner.phDevices.contains(bt.getAddress())) {
                        owner.foundDevices.add(bt);
                    } else if (owner.gwlDevices.contains(bt.getAddress())) {
                        owner.foundDevices.add(bt);
                    } else if (owner.streamDevices.contains(bt.getAddress())) {
                    owner.foundDevices.add(bt);
                }
                } else {
                    owner.logBle("FRESH", "Got null ble.getName()");
                }
            } else {
                owner.logBle("FRESH", "encountered null device in source set");
            }
        }

        // update the visible list of devices
        owner.latestScanDevices.clear();

        owner.refreshDeviceList();

        // Runs last, after the buffer was emptied, so the next round starts clean; it may also
        // dismiss the dialog when location permission is missing.
        owner.startScan();
    }
}
