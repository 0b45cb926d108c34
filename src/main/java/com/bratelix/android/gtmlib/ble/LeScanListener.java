/*
 * Handles legacy LE scan callbacks for a BleScanner. It parses each advertisement with
 * SensorUtils.parseAdvertisement and broadcasts a gwt_device_discovered intent on the local
 * broadcast manager of the scanner's application context. Adverts whose RSSI lies outside -127 to
 * 127, or that fail to parse, produce no broadcast.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.annotation.TargetApi;
import android.support.v4.content.LocalBroadcastManager;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.sensor.SensorUtils;

import java.io.IOException;
import java.util.HashMap;

class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final BleScanner owner;

    LeScanListener(BleScanner owner) {
        this.owner = owner;
    }

    @TargetApi(18)
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        // ignore adverts with an out-of-range RSSI
        if (rssi >= -127 && rssi <= 127) {

            HashMap<String, Object> advert = null;
            // A parse IOException is only logged; advert stays null and nothing is sent.
            try {
                advert = SensorUtils.parseAdvertisement(scanRecord);
            } catch (IOException e) {
                LogSettings.log(LogCategory.Ble, "TL;DR", "exception reading ble advert");
            }

            if (advert != null) {
                final Intent i = new Intent();
                i.setAction("gwt_device_discovered");
                i.putExtra("ble_device", device);

                // Defaults the device type to arg_empty_link; the parsed value overwrites it when
                // the map has that key.
                i.putExtra("go_wireless_device_type", "arg_empty_link");
                if (advert.containsKey("go_wireless_device_type")) {
                    i.putExtra("go_wireless_device_type", (String) advert.get("go_wireless_device_type"));
                }

                i.putExtra("gwt_advert_temp", (Float) advert.get("gwt_advert_temp"));
                // The link sensor extra is put only when the parsed map holds it, so receivers
                // can't assume it exists.
                if (null != advert.get(SensorConstants.GW_LINK_SENSOR_LABEL)) {
                    i.putExtra(SensorConstants.GW_LINK_SENSOR_LABEL,
                            (Integer) advert.get(SensorConstants.GW_LINK_SENSOR_LABEL));
                }

                LocalBroadcastManager.getInstance(owner.context).sendBroadcast(i);
            }
        }
    }
}
