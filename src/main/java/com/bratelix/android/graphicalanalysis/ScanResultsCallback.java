/*
 * On each tick, folds the devices found in the latest scan into the activity's list of selectable
 * sensors. Devices seen again leave the staleness map. Devices missing from a scan age there by
 * one per tick until a threshold drops them from seenSources. The surviving devices become Sensor2
 * entries whose type depends on which address set holds them. The scan buffer discoveredSources is
 * emptied at the end, so each tick judges only what arrived since the last one. If the buffer is
 * empty and Bluetooth is off, the lists are cleared and BluetoothDisabledDialog is shown, unless a
 * dialog is already open.
 */
package com.bratelix.android.graphicalanalysis;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.gtmlib.graphtablemeter.BluetoothDisabledDialog;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.TickListener;

import java.util.ArrayList;
import java.util.Set;

/**
 * Callback for delivering the results of last scan.
 *
 */
class ScanResultsCallback implements TickListener {
  final GwSourceSelectorActivity activity;

  ScanResultsCallback(GwSourceSelectorActivity activity) {
      this.activity = activity;
  }

  /**
   * Merges the latest scan buffer into the known sources, ages out stale
   * devices and rebuilds the source list.
   */
  @Override
  public void onTick() {
    if (activity.discoveredSources.isEmpty()) {
      Log.w("BLE", "no Go devices found in last scan. " +
      		"check user has COARSE_LOCATION permission allowed.");

      if (!activity.isBluetoothEnabled()) {
        // Checking for an open dialog keeps repeated ticks from stacking one disabled dialog on
        // top of another.
        if (activity.getOpenDialog() == null) {
          Log.w("BLE", "ble dialog enable");
          activity.sources.clear();
          activity.discoveredSources.clear();
          activity.refreshSourceList();
          BluetoothDisabledDialog f = BluetoothDisabledDialog.newInstance();
          activity.showDialog(f);
        }
      }
    }
    ArrayList<BluetoothDevice> toRemove = new ArrayList<BluetoothDevice>();
    for (BluetoothDevice discovered : activity.discoveredSources) {
      activity.logBle("FRESH", "inspecting " + discovered.getName() + " "
          + discovered.getAddress() + " in latest buffer");
      for (BluetoothDevice old : activity.deviceInfoByAddress.keySet()) {
        activity.logBle("FRESH", "\tcomparing to " + discovered.getName() + " "
            + old.getAddress() + " in staleness map");
        // Matching compares address strings rather than object identity.
        if (old.getAddress().equals(discovered.getAddress())) {
          toRemove.add(old);
        }
      }
    }

    // Removal waits until the loops end, because changing the map while iterating its key set
    // could break the iteration.
    for (BluetoothDevice ble : toRemove) {
      activity.logBle("FRESH",
          "removing " + ble.getName() + " from staleness map because it is in the latest disco buffer");
      activity.deviceInfoByAddress.remove(ble);
    }

    Set<BluetoothDevice> old = activity.deviceInfoByAddress.keySet();
    toRemove.clear();
    for (BluetoothDevice dev : old) {
      activity.logBle("STALE", "staleness map contains " + dev.getName() + " " + dev.getAddress());
      // Each tick adds one: a device first put in the map at 1 reads 2 on the next tick it is
      // missing, and it is dropped once the count reaches DEFAULT_SOURCE_LIMIT. Showing up again
      // in any scan resets it by removing the entry.
      Integer staleness = activity.deviceInfoByAddress.get(dev) + 1;
      activity.deviceInfoByAddress.put(dev, staleness);
      // at or over the threshold, drop it from the seen sources
      if (staleness >= GwSourceSelectorActivity.DEFAULT_SOURCE_LIMIT) {
        toRemove.add(dev);
      }
    }

    for (BluetoothDevice ble : toRemove) {
      activity.logBle("STALE", "removing stale device " + ble.getName() + " " + ble.getAddress());
      activity.seenSources.remove(ble);
      activity.deviceInfoByAddress.remove(ble);
    }

    // now do another pass, and check for stuff that needs to be added
    // to the staleness map.
    for (BluetoothDevice dev : activity.seenSources) {
      // Only devices that are missing from this scan and not yet tracked start at 1; tracked ones
      // were already aged above.
      if (!activity.discoveredSources.contains(dev) &&
          !activity.deviceInfoByAddress.containsKey(dev)) {
        activity.logBle("STALE", "adding " + dev.getName() +
            " to staleness map because it is not in the latest disco buffer");
        activity.deviceInfoByAddress.put(dev, 1);
      }
    }

    // Fresh devices join seenSources after the aging step, so they are listed this tick without
    // being counted as stale.
    activity.seenSources.addAll(activity.discoveredSources);
    activity.sources.clear();

    // while the current source is connected, no device is added
    Sensor2 theSource = activity.getSource();
    for (BluetoothDevice ble : activity.seenSources) {
      activity.logBle("FRESH", "gwt SOURCE: " + ble.getName());
      if (ble != null) {

        // While the current source is connected, every device is skipped and the list stays empty.
        if (theSource != null && theSource.isConnected()) {
          activity.logBle("FRESH", "skipping becazsue we are connectING to it already "
              + activity.getSource().getLabel());
          continue;
        }

        Float temp = activity.latestValues.get(ble.getAddress());
        activity.logBle("FRESH", "temp for " + ble.getName() + " is " + temp);
        if (ble.getName() != null) {

          // The first address set that contains the device fixes its sensor type; a named device
          // found in none of them is not listed.
          if (activity.extraSources.contains(ble.getAddress())) {
            Sensor2 source = new Sensor2(activity, SensorType.GWT);
            source.setDevice(ble);
            activity.sources.add(source);
          } else if (activity.selectedSources.contains(ble.getAddress())) {
            Sensor2 source = new Sensor2(activity, SensorType.HRM);
            source.setDevice(ble);
            activity.sources.add(source);
          } else if (activity.visibleSources.contains(ble.getAddress())) {
            Sensor2 source = new Sensor2(activity, SensorType.GWEA_MV);
            source.setDevice(ble);
            activity.sources.add(source);
          } else if (activity.sourceSet.contains(ble.getAddress())) {
            Sensor2 source = new Sensor2(activity, SensorType.GWEA_PH);
            source.setDevice(ble);
            activity.sources.add(source);
          } else if (activity.discoveredDevices.contains(ble.getAddress())) {
            Sensor2 source = null;
            // A known auto id becomes a GW_LINK sensor when SensorMapLoader supports and maps it,
            // and a DUMB_SENSOR otherwise.
            if (activity.sensorTypes.containsKey(ble.getAddress())) {
              int autoId = activity.sensorTypes.get(ble.getAddress());
              if (!SensorMapLoader.isUnsupportedAutoId(autoId, true, true)
                  && SensorMapLoader.hasSensor(autoId, true)) {
                source = new Sensor2(activity, SensorType.GW_LINK, autoId);
              } else {
                source = new Sensor2(activity, SensorType.DUMB_SENSOR, autoId);
              }
              LogSettings.log(LogCategory.Reconnect, null, "autoId for source is " + autoId);
            }
            source.setDevice(ble);
            activity.sources.add(source);
          }
        } else {
          // skip devices that report no name
          activity.logBle("FRESH", "Got null ble.getName()");
        }
      } else {
        activity.logBle("FRESH", "encountered null device in source set");
      }
    }
    activity.discoveredSources.clear();

    activity.refreshSourceList();
    if (activity.scanner != null) {
      // After the results are delivered, the scan stops and the timer moves to a 10000 ms
      // interval.
      activity.scanTimer.setIntervalMs(10000L);
      activity.scanner.stopScan();
    }
  }
}
