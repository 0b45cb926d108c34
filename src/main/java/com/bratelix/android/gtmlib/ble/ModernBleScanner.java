/*
 * Scans for BLE advertisements through BluetoothLeScanner and turns recognised ones into
 * gwt_device_discovered intents. Because it overrides setScanning, the base class's stopScan,
 * scheduleScan and stopIfScanning drive this scanner instead of the legacy callback.
 * ScanResultListener passes each result to parseAdvert and broadcasts any intent it returns on the
 * local broadcast manager of the application context. With a host activity, scans wait on coarse
 * location permission and use balanced mode; without one they start at once in low-latency mode.
 */
package com.bratelix.android.gtmlib.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>Scanner implementation for API version 21 and higher. Listens
 * for Bluetooth devices and broadcasts device
 * discovered intents on local broadcast when new devices show up.</p>
 */
@TargetApi(21)
public class ModernBleScanner extends BleScanner {

    /**
     * Fetched in both constructors and again in setScanning while null, since the adapter hands
     * back null while Bluetooth is off.
     */
    private BluetoothLeScanner leScanner;

    private Map pendingResults = new LinkedHashMap<>();

    /**
     * Passed to every startScan and stopScan here; stopScan must receive the same instance that
     * started the scan.
     */
    @SuppressLint("NewApi")
    private ScanCallback scanCallback2 = new ScanResultListener(this);

    /**
     * Uses the hostless base constructor, so setScanning takes the branch with no permission check
     * and low-latency mode.
     */
    public ModernBleScanner(Context context) {
        super(context);
        leScanner = adapter.getBluetoothLeScanner();
    }

    /**
     * Keeps the activity as host, so scans wait on coarse location permission and call
     * host.showLocationRationale(false) once it is granted.
     */
    public ModernBleScanner(DialogHostActivity owner, boolean... ignore) {
        super(owner, ignore);
        leScanner = adapter.getBluetoothLeScanner();
    }

    /**
     * Reads the manufacturer data stored under id 338 as a big-endian char, long and short, 12
     * bytes in all, and picks a branch by the short, the product id. It returns null when that
     * data is absent or the id matches no branch. A block shorter than 12 bytes makes
     * DataInputStream throw EOFException, which reaches the caller as an IOException.
     */
    Intent parseAdvert(ScanResult result) throws IOException {
        SensorType auto = SensorType.UNSET;

        final byte[] bytes = result.getScanRecord().getManufacturerSpecificData(338);

        if (bytes != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            char deviceSpecificData = dis.readChar();
            long timestamp = dis.readLong();
            short prodId = SensorUtils.swapBytes(dis.readShort());
            LogSettings.log(LogCategory.Ble, "advert", "prod id " + prodId);
            // Products 313 and 319 share this branch: the swapped reading is divided by 128, so
            // 2560 gives 20.0, and it is sent under gwt_advert_temp with device type GWTEMP.
            if (313 == prodId || 319 == prodId) {
                LogSettings.log(LogCategory.Ble, "advert", "identified GWT");
                final Intent i = new Intent();
                i.setAction("gwt_device_discovered");
                i.putExtra("ble_device", result.getDevice());

                int tmp = SensorUtils.swapBytes(deviceSpecificData);
                float temp = ((float) tmp) / 128;

                i.putExtra("go_wireless_device_type", "GWTEMP");
                i.putExtra("gwt_advert_temp", temp);
                i.putExtra("gwt_advert_tmestamp", Long.valueOf(timestamp));
                // Each reading branch puts this same fixed firmware string; the two link branches
                // below do not set it.
                i.putExtra("GW_FIRMWARE_VERSION", "1.89");

                return i;
            } else if (320 == prodId) {
                LogSettings.log(LogCategory.Ble, "advert", "identified GWEAMV");
                final Intent i = new Intent();
                i.setAction("gwt_device_discovered");
                i.putExtra("ble_device", result.getDevice());

                int tmp = SensorUtils.swapBytes(deviceSpecificData);
                // Same scheme with 16 parts per unit, so a swapped reading of 400 gives 25.0; the
                // multiplication by 1 leaves it unchanged.
                float temp = ((float) tmp * 1) / 16;

                i.putExtra("go_wireless_device_type", SensorConstants.MV_MODE_LABEL);
                i.putExtra("gwt_advert_temp", temp);
                i.putExtra("gwt_advert_tmestamp", Long.valueOf(timestamp));
                i.putExtra("GW_FIRMWARE_VERSION", "1.89");

                return i;
            } else if (321 == prodId) {
                LogSettings.log(LogCategory.Ble, "advert", "identified GWEAPH");
                final Intent i = new Intent();
                i.setAction("gwt_device_discovered");
                i.putExtra("ble_device", result.getDevice());

                short signedData = SensorUtils.swapBytes(deviceSpecificData);
                // Masking with 0xffff drops the sign extension, so -32768 becomes 32768 and gives
                // 8.0 below, while 8192 gives 2.0; unlike the other branches, the result is never
                // negative.
                int unsignedData = ((int) signedData) & 0xffff; // read the raw value as unsigned
                float voltage = ((float) unsignedData) / 4096;

                i.putExtra("go_wireless_device_type", SensorConstants.PH_MODE_LABEL);
                i.putExtra("gwt_advert_temp", voltage);
                i.putExtra("gwt_advert_tmestamp", Long.valueOf(timestamp));
                i.putExtra("GW_FIRMWARE_VERSION", "1.89");

                return i;
            } else if (323 == prodId) {
                LogSettings.log(LogCategory.Ble, "advert", "identified GWL empty");
                final Intent i = new Intent();
                i.setAction("gwt_device_discovered");
                i.putExtra("ble_device", result.getDevice());
                // No reading is put for 323; the product id itself goes under the link sensor
                // label, with the no-sensor device type.
                i.putExtra(SensorConstants.GW_LINK_SENSOR_LABEL, (int) prodId);
                i.putExtra("go_wireless_device_type", SensorConstants.GW_LINK_NO_SENSOR_LABEL);
                i.putExtra("gwt_advert_tmestamp", Long.valueOf(timestamp));
                return i;
            } else if (null != SensorMapLoader.getAnalogSensor(prodId, true)) {
                LogSettings.log(LogCategory.Ble, "advert", "identified GWL with sensor");
                final Intent i = new Intent();
                i.setAction("gwt_device_discovered");
                i.putExtra("ble_device", result.getDevice());
                i.putExtra("go_wireless_device_type", SensorConstants.GW_LINK_NO_SENSOR_LABEL);
                i.putExtra(SensorConstants.GW_LINK_SENSOR_LABEL, (int) prodId);
                i.putExtra("gwt_advert_tmestamp", Long.valueOf(timestamp));
                LogSettings.log(LogCategory.Ble, null, "scan results auto id is prod id: " + prodId);
                return i;
            } else {
                // Unknown ids are only logged and fall through to return null, so no broadcast is
                // sent.
                LogSettings.log(LogCategory.Ble, "advert", "coundlt discern gw device from prod id " + prodId);
            }
        }


        return null;
    }

    /**
     * Takes one of three paths. With a host and the permission granted, it scans in balanced mode.
     * With a host and no permission, hasLocationPermission requests the permission and returns
     * false, so permissionDenied is set and later calls without the permission do nothing. With no
     * host, it scans in low-latency mode.
     */
    @Override
    protected void setScanning(boolean start) {
        if (null == leScanner) leScanner = adapter.getBluetoothLeScanner();
        if (host != null) {
            int perm = ContextCompat.checkSelfPermission(host, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                host.showLocationRationale(false);
                if (start) {
                    // scanning is set before startScan, so it stays true even when the call below
                    // throws and the exception is caught.
                    scanning = true;
                    ScanSettings.Builder builder = new ScanSettings.Builder();
                    ScanSettings settings = builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED).
                            build();
                    // Both catches only log: IllegalStateException comes from the scanner while
                    // Bluetooth is off, and NullPointerException from leScanner still being null.
                    try {
                        leScanner.startScan(null, settings, scanCallback2);
                    } catch (IllegalStateException e) {
                        Log.w("VST", "can't start ble scan if bt is turned off.");
                    } catch (NullPointerException npe) {
                        Log.w("VST", "could not acquire bt scanner. make sure bt is turned on");
                    }
                } else {
                    scanning = false;
                    try {
                        leScanner.stopScan(scanCallback2);
                    } catch (IllegalStateException e) {
                        Log.w("VST", "can't stop ble scan if bt is turned off.");
                    } catch (NullPointerException npe) {
                        Log.w("VST", "could not acquire bt scanner. make sure bt is turned on");
                    }
                }
            } else if (!permissionDenied) {
                if (hasLocationPermission()) {
                    if (start) {
                        scanning = true;
                        ScanSettings.Builder builder = new ScanSettings.Builder();
                        ScanSettings settings = builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED).
                                build();
                        try {
                            leScanner.startScan(null, settings, scanCallback2);
                        } catch (IllegalStateException e) {
                            Log.w("VST", "can't start ble scan if bt is turned off.");
                        } catch (NullPointerException npe) {
                            Log.w("VST", "could not acquire bt scanner. make sure bt is turned on");
                        }
                    } else {
                        scanning = false;
                        try {
                            leScanner.stopScan(scanCallback2);
                        } catch (IllegalStateException e) {
                            Log.w("VST", "can't stop ble scan if bt is turned off.");
                        } catch (NullPointerException npe) {
                            Log.w("VST", "could not acquire bt scanner. make sure bt is turned on");
                        }
                    }
                } else {
                    // Set once the request has been made; the outer check then skips further
                    // requests while the permission stays missing.
                    permissionDenied = true;
                }
            }
        } else {
            if (start) {
                scanning = true;
                ScanSettings.Builder builder = new ScanSettings.Builder();
                // Low-latency mode appears only on this hostless path; both host paths use
                // balanced mode.
                ScanSettings settings = builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).
                        build();
                try {
                    leScanner.startScan(null, settings, scanCallback2);
                } catch (IllegalStateException e) {
                    Log.w("VST", "can't start ble scan if bt is turned off.");
                } catch (NullPointerException npe) {
                    Log.w("VST", "could not acquire bt scanner. make sure bt is turned on");
                }
            } else {
                scanning = false;
                try {
                    leScanner.stopScan(scanCallback2);
                } catch (IllegalStateException e) {
                    Log.w("VST", "can't stop ble scan if bt is turned off.");
                } catch (NullPointerException npe) {
                    Log.w("VST", "could not acquire bt scanner. make sure bt is turned on");
                }
            }
        }
    }
}
