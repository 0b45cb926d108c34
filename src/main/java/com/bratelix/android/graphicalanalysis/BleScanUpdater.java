/*
 * Runs on each timer tick to reconcile the devices found in the latest discovery round with those
 * seen before, rebuild the activity's source list and restart discovery. knownSources holds the
 * latest round's finds, seenSources gathers every device found so far, and valuesByAddress counts
 * the rounds in which a seen device has been missing. The steps depend on their order: prune
 * devices that reappeared, age the rest, start counting newly missing ones, merge, then rebuild
 * sources and clear knownSources for the next round.
 */
package com.bratelix.android.graphicalanalysis;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.bratelix.android.gtmlib.graphtablemeter.BluetoothDisabledDialog;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.TickListener;

import java.util.Set;

class BleScanUpdater implements TickListener {

    final LQStreamSelectorActivity activity;

    BleScanUpdater(LQStreamSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTick() {
        // An empty round may mean Bluetooth was switched off; the dialog is raised only if none is
        // open, so repeated ticks do not stack dialogs.
        if (activity.knownSources.isEmpty()) {
            Log.w("BLE", "no Go devices found in last scan. check user has COARSE_LOCATION permission allowed.");
            if (!activity.isBluetoothEnabled() && activity.getOpenDialog() == null) {
                Log.w("BLE", "ble dialog enable");
                activity.sources.clear();
                activity.knownSources.clear();
                activity.refreshSourceList();
                BluetoothDisabledDialog dialog = BluetoothDisabledDialog.newInstance();
                activity.showDialog(dialog);
            }
        }

        // collect devices from the latest scan that are also in the staleness map
        activity.streamingSources.clear();
        // Matches by address string, so a reappearing device is found in the map whichever
        // BluetoothDevice object serves as its key.
        for (BluetoothDevice ble : activity.knownSources) {
            activity.logBle("FRESH", "inspecting " + ble.getName() + " " + ble.getAddress() + " in latest buffer");
            Set<BluetoothDevice> deviceSet = activity.valuesByAddress.keySet();

            for (BluetoothDevice sticky : deviceSet) {
                activity.logBle("FRESH", "\tcomparing to "  + ble.getName() + " " + sticky.getAddress()  + " in staleness map");

                if (sticky.getAddress().equals(ble.getAddress())) {
                    activity.streamingSources.add(sticky);
                }
            }
        }

        // Removal runs in a separate loop because removing keys while iterating the key set above
        // would throw ConcurrentModificationException.
        for (BluetoothDevice streaming : activity.streamingSources) {
            activity.logBle("FRESH", "removing " + streaming.getName() + " from staleness map because it is in the latest disco buffer");
            activity.valuesByAddress.remove(streaming);
        }

        Set<BluetoothDevice> deviceSet = activity.valuesByAddress.keySet();
        // streamingSources is reused from here on to collect devices missing for at least
        // DEFAULT_LIMIT rounds; for example, with a limit of 3, a device entered at 1 becomes 2 on
        // the next tick and 3 on the one after, when it is collected.
        activity.streamingSources.clear();
        for (BluetoothDevice sticky : deviceSet) {
            activity.logBle("STALE", "staleness map contains " + sticky.getName() + " " + sticky.getAddress() );
            Integer iter = activity.valuesByAddress.get(sticky);
            iter++;
            // Replacing the value of an existing key is not a structural change, so this put is
            // allowed while iterating the key set.
            activity.valuesByAddress.put(sticky, iter);
            if (iter >= LQStreamSelectorActivity.DEFAULT_LIMIT) {
                activity.streamingSources.add(sticky);
            }
        }

        // start tracking staleness of known devices missing from the latest scan
        for (BluetoothDevice ble : activity.seenSources) {
            // Only devices seen before, absent from this round and not yet tracked start at 1;
            // devices already tracked were aged above.
            boolean contains = activity.knownSources.contains(ble);
            boolean contains2 = activity.valuesByAddress.containsKey(ble);
            if (!contains && !contains2)      {
                activity.logBle("STALE", "adding " + ble.getName() + " to staleness map because it is not in the latest disco buffer");
                activity.valuesByAddress.put(ble, 1);
            }
        }

        // From here on, seenSources holds every device found so far, and the source list below is
        // built from it.
        activity.seenSources.addAll(activity.knownSources);

        activity.sources.clear();
        Sensor2 currentSource = activity.getSource();
        for (BluetoothDevice ble : activity.seenSources) {
            activity.logBle("FRESH",  "gwt SOURCE: " + ble.getName());
            if (ble != null) {
                // The check depends only on the current source, so while it is connected every
                // device is skipped and the list comes out empty.
                if (currentSource != null && currentSource.isConnected()) {
                    activity.logBle("FRESH",  "skipping becazsue we are connectING to it already " + activity.getSource().getLabel());
                } else {
                    if (ble.getName() != null) {
                        // Only devices whose address the discovery receiver has recorded are
                        // listed, each wrapped in a new Sensor2 on every tick.
                        if (activity.activeSources.contains(ble.getAddress())) {
                            Sensor2 source = new Sensor2(activity, SensorType.EMPTY_INTERFACE);
                            source.setDevice(ble);
                            activity.sources.add(source);
                        }
                    } else {
                        activity.logBle("FRESH",  "Got null ble.getName()");
                    }
                }
            } else {
                activity.logBle("FRESH",  "encountered null device in source set");
            }
        }

        // Clearing here means the next tick sees only devices found by the discovery restarted
        // below.
        activity.knownSources.clear();
        activity.refreshSourceList();

        activity.restartDiscovery();
    }
}
