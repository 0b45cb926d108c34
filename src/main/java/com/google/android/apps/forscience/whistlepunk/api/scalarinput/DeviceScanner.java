/*
 * Keeps one process-wide cache of discovered sensors and forwards each new one to the registered
 * ScanCallback2 listeners. getOrCreate builds the instance and registers a DeviceDiscoveryReceiver
 * for "gwt_device_discovered" local broadcasts; that receiver calls announceDevice. announceDevice
 * stores the sensor through tryAddScanResult and notifies listeners only when it was added.
 * addListener calls reportScanResults, which clears the cache and, if the timer is idle, schedules
 * a BLE scan and starts the timer; the timer's ticks drive ScanTimeoutListener. stopScanning
 * unregisters the receiver, so the next getOrCreate registers it again. The cache and listeners
 * are guarded by the static lock.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bratelix.android.gtmlib.ble.BleScanner;
import com.bratelix.android.gtmlib.ble.ModernBleScanner;
import com.bratelix.android.gtmlib.dataworld.SensorCalibrations;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RemoteSensorId;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans for devices, listens for results on registered channel.
 */

public class DeviceScanner {

    /**
     * Stays null until getOrCreate runs; getInstance and addScanResult assume it has.
     */
    static DeviceScanner instance = null;

    final BleScanner scanner;
    private final BroadcastReceiver receiver;
    /**
     * Maps serial-string ids to Sensor2; a LinkedHashMap keeps discovery order, which is the order
     * used when entries are iterated.
     */
    private Map scanResults;
    /**
     * Read directly by ScanTimeoutListener to send onScanFinished.
     */
    List listeners;
    RepeatingTimer scanTimer;
    /**
     * Lets getOrCreate skip a second registration after the constructor and register again after
     * stopScanning.
     */
    private boolean registered;
    private static final Object lock = "lock";

    private DeviceScanner(Context context) {
        registered = false;
        this.receiver = new DeviceDiscoveryReceiver(this);
        scanResults = new LinkedHashMap();
        listeners = new LinkedList();

        IntentFilter filter = new IntentFilter("gwt_device_discovered");
        LocalBroadcastManager.getInstance(context).registerReceiver(this.receiver, filter);
        registered = true;
        scanner = createScanner(context);
        // The timer is built with 8000 and true, and its listener ends the running scan on each
        // tick.
        this.scanTimer = new RepeatingTimer(8000, true);
        this.scanTimer.setListener(new ScanTimeoutListener(this));
    }

    public static DeviceScanner getInstance() {
        return instance;
    }

    final void announceDevice(String autoId, Context context, Sensor2 scanResult) throws RemoteException {

        /* Prevent concurrent access issues */
        synchronized(lock) {
            // tryAddScanResult takes the same lock again, which Java's reentrant monitors allow.
            boolean newAddress = tryAddScanResult(autoId, scanResult);

            // only send received broadcasts for sensors that have not already been returned as viable.
            if (newAddress) {
                LogSettings.log(LogCategory.WhistlePunk, "SJSCAN", "found new src " + autoId);
                // didn't already have this one
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    ScanCallback2 listener = (ScanCallback2) iter.next();
                    // Both branches pass the same id, device name and a null PendingIntent; only
                    // the log line differs.
                    if (scanResult.isGwLink()) {
                        SensorMapLoader.getAnalogSensor(scanResult.getAutoId().intValue(), true);
                        LogSettings.log(LogCategory.WhistlePunk, "SJSCAN", "announce new src for " + autoId + " and auto id "
                                + scanResult.getAutoId() + " and addr " + scanResult.getType().toString());
                        listener.onDeviceFound(autoId, scanResult.getDevice().getName(), null);
                    }
                    else {
                        LogSettings.log(LogCategory.WhistlePunk, "SJSCAN", "announce new src for " + autoId + " and addr " + scanResult.getType().toString());

                        listener.onDeviceFound(autoId, scanResult.getDevice().getName(), null);
                    }
                }
            }
        }
    }

    /**
     * Applies the same add rules as announceDevice but notifies no listener.
     */
    public static void addScanResult(String autoId, Sensor2 sensor) {
        synchronized (lock) {
            instance.tryAddScanResult(autoId, sensor);
        }
    }

    public static DeviceScanner getOrCreate(Context context) {
        if (instance == null) {
            instance = new DeviceScanner(context);
        }
        /* Register again if scanning was stopped */
        if (!instance.registered) {
            IntentFilter filter = new IntentFilter("gwt_device_discovered");
            LocalBroadcastManager.getInstance(context).registerReceiver(instance.receiver, filter);
            instance.registered = true;
        }
        return instance;
    }

    /**
     * Only the address part of each parsed RemoteSensorId is compared. For example, two keys with
     * the same address but different type or auto id count as duplicates, and the loop stops at
     * the first match.
     */
    private boolean isDuplicateAddress(String autoId, Sensor2 scanResult) {
        RemoteSensorId rsiCheck = new RemoteSensorId(autoId);
        boolean duplicateAddress = false;

        for (String autoId2 : (Set<String>)(scanResults.keySet())) {
            RemoteSensorId rsi2 = new RemoteSensorId(autoId2);
            Sensor2 scanResult2 = (Sensor2) scanResults.get(autoId2);
            if (rsi2.address.equals(rsiCheck.address)) {
                Log.w("VST", "found duplicate bt address with differing scan results bytes " + "old rsi " + rsi2 + " new rsi " + rsiCheck);
                Log.w("VST", "old bt device name " + scanResult2.getDevice().getName() + " address " + scanResult2.getDevice());
                Log.w("VST", "new bt device name " + scanResult.getDevice().getName() + " address " + scanResult.getDevice());
                duplicateAddress = true;
                break;
            }
        }
        return duplicateAddress;
    }

    /**
     * Returns true only when the sensor was put in the map. Ids that ObservationManager reports as
     * observed are never added. A GW link already stored under the same key is removed first, so
     * it can be added again and re-announced on each sighting, unless another key shares its
     * address.
     */
    private boolean tryAddScanResult(String autoId, Sensor2 scanResult) {
        boolean newAddress = false;

        if (!ObservationManager.getInstance().isObserving(autoId)) {
            synchronized (lock) {
                RemoteSensorId newRsi = new RemoteSensorId(autoId);

                if (scanResult.isGwLink()) {
                    // A matching id under a different key is only logged; that entry stays in the
                    // map and still blocks the new one through isDuplicateAddress.
                    String existingId = findMatchingId(autoId);
                    if (existingId != null && (!autoId.equals(existingId))) {
                        LogSettings.log(LogCategory.Regression, "SJ2", "found stale id " + existingId + " for " + autoId);
                    }
                    scanResults.remove(autoId);
                }
            }

            if (!scanResults.containsKey(autoId) && !isDuplicateAddress(autoId, scanResult)) {
                scanResults.put(autoId, scanResult);
                newAddress = true;
            }
        }

        return newAddress;
    }

    /**
     * Returns null for an id that is not cached.
     */
    public Sensor2 getScanResult(String autoId) {
        return (Sensor2) scanResults.get(autoId);
    }

    protected BleScanner createScanner(Context context) {
        // API level 21 and above uses ModernBleScanner; older devices get BleScanner with false.
        if (Build.VERSION.SDK_INT >= 21) {
            return new ModernBleScanner(context);
        } else {
            return new BleScanner(context, false);
        }
    }

    /**
     * Clearing drops every cached result, so devices found earlier are announced again when the
     * new scan sees them. A scan is scheduled only when the timer is idle, so calls during a
     * running scan do not restart it.
     */
    public void reportScanResults(ScanCallback2 scanListener) throws RemoteException {
        synchronized(lock) {
            /* Clear cached results and start a fresh scan if none is running */
            scanResults.clear();
            if (!scanTimer.isRunning()) {
                Log.d("SJ", "scanning devices service side");
                scanner.scheduleScan(false);
                scanTimer.start();
            }
            for (Iterator it = scanResults.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                scanListener.onDeviceFound((String) entry.getKey(), ((Sensor2) entry.getValue()).getDevice().getName(), null);
            }
        }
    }

    /**
     * Returns the first key that SensorCalibrations.matchesBluetoothAddress pairs with autoId, or
     * null when none does.
     */
    public String findMatchingId(String autoId) {
        String lastId = null;
        for (String id : (Set<String>) scanResults.keySet()) {
            if (SensorCalibrations.matchesBluetoothAddress(id, autoId)) {
                lastId = id;
                break;
            }
        }
        return lastId;
    }

    public void addListener(ScanCallback2 scanListener) throws RemoteException {

        synchronized(lock) {
            // Only one listener is kept: each call replaces the one before it.
            listeners.clear();
            listeners.add(scanListener);
            reportScanResults(scanListener);
        }
    }

    public void stopScanning(Context context) {
        synchronized(lock) {
            // Only the receiver and the scan are stopped; cached results and the listener stay in
            // place.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            registered = false;
            scanner.stopIfScanning();
            scanTimer.stop();
        }
    }
}
