/*
 * Turns a device-discovery broadcast into a Sensor2 and hands it to the shared DeviceScanner. It
 * reads a device type string and a BluetoothDevice from the extras, builds the Sensor2, and, for
 * GW_LINK sensors, sets the auto id from the label extra. It then gives the sensor a
 * RemoteSensorId connection made of address, type and auto id. Only sensors that are device-backed
 * non-HRM or HRM, and that pass the filter below, are announced, keyed by that connection's serial
 * string.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RemoteSensorId;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.sensor.SensorType;

/* BLE sensor discovered */
class DeviceDiscoveryReceiver extends BroadcastReceiver {

    final DeviceScanner scanner;

    DeviceDiscoveryReceiver(DeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override public void onReceive(Context context, Intent intent) {
        String deviceType = intent.getStringExtra("go_wireless_device_type");
        BluetoothDevice device = intent.getParcelableExtra("ble_device");

        // A broadcast without the "ble_device" extra is dropped with no log.
        if (device != null) {
            Sensor2 result = new Sensor2(context, deviceType, device);
            if (result.getType().equals(SensorType.GW_LINK)) {
                LogSettings.log(LogCategory.Regression, "SJ2", "got auto id from scan " + intent.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, -1));
                // A missing label extra yields -1 as the auto id.
                result.setAutoId(intent.getIntExtra(SensorConstants.GW_LINK_SENSOR_LABEL, -1));
            }
            // When getAutoId() returns null the id part of the connection is -1, so every sensor
            // gets a connection whatever its type.
            result.setConnection(new RemoteSensorId(result.getDevice().getAddress(), result.getType(), result.getAutoId() == null ? -1 :
                    result.getAutoId()));
            try {
               if (result.isDeviceBackedNotHrm() || result.isHrm()) {
                    // A sensor is announced only when it is not dumb and is not a GW link with an
                    // unsupported auto id; the rest are only logged.
                    if (!result.isSensorTypeDumb() && !(result.isGwLink() && SensorMapLoader.isUnsupportedAutoId(result.getAutoId().intValue(), true, true)) ) {
                        LogSettings.log(LogCategory.WhistlePunk, "SJSCAN", "found gw device with rsi " + result.getConnection());
                        // Goes through the static instance, so DeviceScanner.getOrCreate must have
                        // run first; the serial string becomes the key of the scanner's result
                        // map.
                        DeviceScanner.instance.announceDevice(result.getConnection().toSerialString(), context, result);
                    }
                    else {
                        LogSettings.log(LogCategory.WhistlePunk, "SJ", "found gw link with unsupported auto id " + result.getAutoId());
                    }
                }
            } catch (RemoteException e) {
                // A RemoteException from the announce is only logged; the sensor is not queued or
                // retried.
                Log.d("SJ", "got ble bcast rempote exceptiuon");
                e.printStackTrace();
            }
        }
    }
}
