/*
 * Files each BLE discovery broadcast into the collections of a GwSourceSelectorActivity. The
 * device joins the discovered list once, its address goes into the set picked by its advertised
 * type string, and its advertised temperature is stored by address. The receiver keeps no state of
 * its own, so every effect shows up only through the activity's fields.
 */
package com.bratelix.android.graphicalanalysis;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import com.bratelix.android.sensor.SensorConstants;

// Receives BLE scan broadcasts and adds them to the device list.
class GwDeviceScanReceiver extends BroadcastReceiver {
    final GwSourceSelectorActivity activity;

    GwDeviceScanReceiver(final GwSourceSelectorActivity activity) {
        this.activity = activity;
    }

    /**
     * This is called whenever we hear about a BLE device
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every later step dereferences this device, so the broadcast must carry one under this
        // key.
        final BluetoothDevice device = intent.getParcelableExtra("ble_device");

        // Stops a device that advertises repeatedly from being listed twice; the address updates
        // below still run on every broadcast.
        if (!this.activity.discoveredSources.contains(device)) {
            this.activity.logBle("FRESH", "adding " + device.getName() + " " + device + " to the list");
            this.activity.logBle("STALE", "adding " + device.getName() + " " + device + " to the list");
            this.activity.discoveredSources.add(device);
        }

        // Sort the device address by its advertised device type
        if (TextUtils.equals(intent.getStringExtra("go_wireless_device_type"), "006b")) {
            // Only the first matching type applies; an unmatched or missing type changes no
            // address set.
            this.activity.selectedSources.add(device.getAddress());
        } else if (TextUtils.equals(intent.getStringExtra("go_wireless_device_type"), "GWTEMP")) {
            this.activity.extraSources.add(device.getAddress());
        } else if (TextUtils.equals(intent.getStringExtra("go_wireless_device_type"), SensorConstants.MV_MODE_LABEL)) {
            // An MV advert moves the address from sourceSet to visibleSources, and a later PH
            // advert from the same device moves it back, so flipping modes never leaves it in
            // both.
            this.activity.visibleSources.add(device.getAddress());
            this.activity.sourceSet.remove(device.getAddress());
        } else if (TextUtils.equals(intent.getStringExtra("go_wireless_device_type"), SensorConstants.PH_MODE_LABEL)) {
            this.activity.sourceSet.add(device.getAddress());
            this.activity.visibleSources.remove(device.getAddress());
        } else if (TextUtils.equals(intent.getStringExtra("go_wireless_device_type"), SensorConstants.GW_LINK_NO_SENSOR_LABEL)) {
            this.activity.discoveredDevices.add(device.getAddress());
            // An advert without a sensor type clears any type stored for this address by an
            // earlier advert.
            if (intent.hasExtra(SensorConstants.GW_LINK_SENSOR_LABEL)) {
                this.activity.sensorTypes.put(device.getAddress(), intent.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, 666));
            } else {
                this.activity.sensorTypes.remove(device.getAddress());
            }
        }

        // Written for every device whatever its type; without a temperature extra this stores
        // SensorConstants.INVALID_VALUE over any earlier reading.
        this.activity.latestValues.put(device.getAddress(), intent.getFloatExtra("gwt_advert_temp", SensorConstants.INVALID_VALUE.floatValue()));
    }
}
