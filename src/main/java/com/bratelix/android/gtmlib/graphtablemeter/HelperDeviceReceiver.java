/*
 * Collects BLE scan results for BleSourceDialogFragment. Each broadcast carries a device, a type
 * string and usually an advertised reading, and it is recorded in the scanner's shared collections
 * only when its type matches one of five fixed labels and also the scanner's sensorTypeCode. A
 * match adds the device once to latestScanDevices, adds its address to the collection for that
 * type, and stores the reading under the address, using INVALID_VALUE when the extra is absent.
 * Types that match no branch leave only the log line behind.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorConstants;

class HelperDeviceReceiver extends BroadcastReceiver {

    /**
     * Shared with the fragment: this receiver writes the fragment's device list, per-type
     * collections, readings and id map, and reads its sensorTypeCode and activity.
     */
    final BleSourceDialogFragment scanner;

    HelperDeviceReceiver(BleSourceDialogFragment helper) {
        scanner = helper;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra("ble_device");
        String sensorType = intent.getStringExtra("go_wireless_device_type");
        
        // This log line is written for every broadcast, before any type check.
        scanner.logBle("FRESH", "received dev type " + sensorType + " with auto id " + intent.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, 666) + " looking for " + scanner.activity.getDataSource().getAutoId());
        
        // Each branch tests the type twice, against its own label and against the scanner's code,
        // so a scan for one type ignores adverts of every other type even though all five branches
        // live here.
        if (TextUtils.equals(sensorType, "006b") && TextUtils.equals(sensorType, scanner.sensorTypeCode)) {
            // latestScanDevices holds each device once, but the type set and the reading are updated on
            // every broadcast, so each repeat advert refreshes the reading stored under the
            // address.
            if (!scanner.latestScanDevices.contains(device)) {
                scanner.logBle("FRESH", "adding " + device.getName() + " " + device + " to the list");
                scanner.logBle("STALE", "adding " + device.getName() + " " + device + " to the list");
                scanner.latestScanDevices.add(device);
            }
            scanner.hrmDevices.add(device.getAddress());
            scanner.readings.put(device.getAddress(), intent.getFloatExtra("gwt_advert_temp", SensorConstants.INVALID_VALUE.floatValue()));
        } else if (TextUtils.equals(sensorType, "GWTEMP") && TextUtils.equals(sensorType, scanner.sensorTypeCode)) {
            if (!scanner.latestScanDevices.contains(device)) {
                scanner.logBle("FRESH", "addin==g " + device.getName() + " " + device + " to the list");
                scanner.logBle("STALE", "adding " + device.getName() + " " + device + " to the list");
                scanner.latestScanDevices.add(device);
            }

            scanner.celsiusDevices.add(device.getAddress());
            scanner.readings.put(device.getAddress(), intent.getFloatExtra("gwt_advert_temp", SensorConstants.INVALID_VALUE.floatValue()));
        } else if (TextUtils.equals(sensorType, SensorConstants.MV_MODE_LABEL) && TextUtils.equals(sensorType, scanner.sensorTypeCode)) {
            if (!scanner.latestScanDevices.contains(device)) {
                scanner.logBle("FRESH", "adding " + device.getName() + " " + device + " to the list");
                scanner.logBle("STALE", "adding " + device.getName() + " " + device + " to the list");
                scanner.latestScanDevices.add(device);
            }
            
            // A device reporting the mV label is moved out of phDevices, and the next branch does
            // the reverse, so its address ends up in only the one of these two collections that
            // matches its latest label.
            scanner.millivoltDevices.add(device.getAddress());
            scanner.phDevices.remove(device.getAddress());
            scanner.readings.put(device.getAddress(), intent.getFloatExtra("gwt_advert_temp", SensorConstants.INVALID_VALUE.floatValue()));
            
        } else if (TextUtils.equals(sensorType, SensorConstants.PH_MODE_LABEL) && TextUtils.equals(sensorType, scanner.sensorTypeCode)) {
            if (!scanner.latestScanDevices.contains(device)) {
                scanner.logBle("FRESH", "adding " + device.getName() + " " + device + " to the list");
                scanner.logBle("STALE", "adding " + device.getName() + " " + device + " to the list");
                scanner.latestScanDevices.add(device);
            }
            
            scanner.phDevices.add(device.getAddress());
            scanner.millivoltDevices.remove(device.getAddress());
            scanner.readings.put(device.getAddress(), intent.getFloatExtra("gwt_advert_temp", SensorConstants.INVALID_VALUE.floatValue()));
            
        } else if (TextUtils.equals(sensorType, SensorConstants.GW_LINK_NO_SENSOR_LABEL) && TextUtils.equals(sensorType, scanner.sensorTypeCode)) {
            
            // only accept devices reporting the current auto id or 323; 666 is used when the extra is missing
            int passedAutoId = intent.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, 666);
            // For example, with the data source's auto id 5, broadcasts carrying 5 or 323 pass,
            // while 7 or a missing extra return before anything is recorded.
            if(passedAutoId != scanner.activity.getDataSource().getAutoId() && passedAutoId != 323)
                return;
            if (!scanner.latestScanDevices.contains(device)) {
                scanner.logBle("FRESH", "adding " + device.getName() + " " + device + " to the list");
                scanner.logBle("STALE", "adding " + device.getName() + " " + device + " to the list");
                scanner.latestScanDevices.add(device);
            }
            
            scanner.gwlDevices.add(device.getAddress());
            
            // An id present in the broadcast is stored for the address; without one, any earlier
            // id for that address is dropped, so the map does not keep an id the latest broadcast
            // lacks.
            if (intent.hasExtra(SensorConstants.GW_LINK_SENSOR_LABEL)) {
                LogSettings.log(LogCategory.Reconnect, null, "address " + device.getAddress() + " and auto id " + intent.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, 666) + " into the gwLinkBtaMap");
                scanner.deviceIds.put(device.getAddress(), intent.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, 666));
            } else
                scanner.deviceIds.remove(device.getAddress());
            scanner.readings.put(device.getAddress(), intent.getFloatExtra("gwt_advert_temp", SensorConstants.INVALID_VALUE.floatValue()));
        }
    }

}
