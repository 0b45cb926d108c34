package com.bratelix.android.gtmlib.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;

/** <p>Scanner base class using the legacy LE scan API. Looks
  for bluetooth devices and broadcasts device
  discovered intents on local broadcast manager when new devices
  show up.</p> */
@TargetApi(21)
public class BleScanner {
    /** hold a reference to the owner activity in case we
      * need to ask for coarse location permission */
    protected final DialogHostActivity host;
    /** where found devices are broadcast; set with or without a host */
    protected final Context context;

    /** get a ref to the bt adapter */
    protected final BluetoothAdapter adapter;

    /**
     * Guards scheduleScan and stopIfScanning against a second start or a second stop. setScanning
     * sets it just before each start or stop call.
     */
    protected boolean scanning;

    /**
     * Set after the first coarse location request. Once it is true, setScanning changes nothing
     * while the permission is still missing, so the user is asked only once per scanner.
     */
    protected boolean permissionDenied = false;

    public final BluetoothAdapter.LeScanCallback scanCallback =
            new LeScanListener(this);

    /**
     * Constructor
     * @param owner activity that needs ble scanner.
     * @param ignore unused
     */
    @SuppressLint("NewApi")
    public BleScanner(DialogHostActivity owner, boolean... ignore) {
        BluetoothManager bm =
                (BluetoothManager)owner.getApplicationContext()
                        .getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth.
        adapter = bm.getAdapter();
        host = owner;
        this.context = owner.getApplicationContext();
    }

    /**
     * Constructor
     * @param context context without a dialog host
     * @param ignore unused
     */
    public BleScanner(Context context, boolean... ignore) {
        BluetoothManager bm =
                (BluetoothManager)context.getApplicationContext()
                        .getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bm.getAdapter();
        // Without a host, setScanning skips every permission check and starts or stops the scan
        // directly.
        host = null;
        this.context = context.getApplicationContext();
    }

    /**
     * Stops a running scan, then starts scanning again.
     */
    public void stopScan() {
        // The scan is started again right away, without the 2.5 s delay.
        if (scanning) {
            stopIfScanning();
        }
        scheduleScan(false);
    }

    /**
     * Starts scanning unless a scan is already running.
     * @param delay Whether to delay before actually starting the scan
     */
    public void scheduleScan(boolean delay) {
        if (!scanning) {
            Thread.yield();
            if (delay) {
                try {
                    // Blocks the calling thread for 2.5 s, so passing true from the UI thread
                    // stalls it.
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    // An interrupt only cuts the wait short; the scan still starts.
                    e.printStackTrace();
                }
            }
            setScanning(true);
        }
    }

    /**
     * Stops scanning if a scan is running.
     */
    public void stopIfScanning() {
        if (scanning) {
            setScanning(false);
        }
    }

    /**
     * Starts or stops the legacy scan. With a host, coarse location must be granted. If it is not,
     * the first call asks for it and sets permissionDenied, and later calls do nothing until that
     * flag is reset.
     */
    @SuppressLint("NewApi")
    protected void setScanning(boolean start) {
        if (host != null) {
            int perm = ContextCompat.checkSelfPermission(
                    host, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                host.showLocationRationale(false);
                if (start) {
                    scanning = true;
                    adapter.startLeScan(scanCallback);
                } else {
                    scanning = false;
                    adapter.stopLeScan(scanCallback);
                }
            } else if (!permissionDenied) {
                // The check above already found the permission missing, so this call issues the
                // request and returns false. The user's answer comes back later through the host
                // activity.
                if (hasLocationPermission()) {
                    if (start) {
                        scanning = true;
                        adapter.startLeScan(scanCallback);
                    } else {
                        scanning = false;
                        adapter.stopLeScan(scanCallback);
                    }
                } else {
                    permissionDenied = true;
                }
            }
        } else {
            if (start) {
                scanning = true;
                adapter.startLeScan(scanCallback);
            } else {
                scanning = false;
                adapter.stopLeScan(scanCallback);
            }
        }
    }

    /**
     * Asks the host for coarse location permission if it isn't granted yet.
     * @return true if the permission is already granted.
     */
    protected boolean hasLocationPermission() {
        boolean permission = false;
        if (ContextCompat.checkSelfPermission(this.host, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Stores this scanner on the host before the request, so the host has it at hand when
            // the permission result arrives.
            host.dataHandle = this;
            // The host's result handler has to match this same request code.
            ActivityCompat.requestPermissions(host,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    host.locationRequestCode);
        } else {
            permission = true;
        }
        return permission;
    }

    public boolean isScanning() {
        return scanning;
    }
}
