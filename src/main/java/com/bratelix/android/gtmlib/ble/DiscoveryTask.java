/*
 * Builds the discovery source on a background thread, then hands it back on the UI thread.
 * doInBackground calls findService, which needs a Wi-Fi IP address and takes a multicast lock. It
 * wraps that lock in a DiscoveryResult with either the system NsdManager or a new JmDNS bound to
 * the device's address. onPostExecute passes the result to onDiscoveryResult, which starts the
 * owning ServiceDiscovery, or stops its scan timer on any failure.
 */
package com.bratelix.android.gtmlib.ble;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.bratelix.android.sensor.SensorUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Builds an NsdManager or JmDNS source in the background, then hands it to the discovery on the
 * UI thread.
 */
public class DiscoveryTask extends AsyncTask<Void, Void, DiscoveryResult> {
    public Activity activity = null;
    public ServiceDiscovery discovery = null;
    public boolean useNsd = true;

    public DiscoveryTask(Activity activity, ServiceDiscovery discovery, boolean useNsd) {
        this.activity = activity;
        this.discovery = discovery;
        this.useNsd = useNsd;
    }

    protected DiscoveryResult findService(Void... params) {
        DiscoveryResult ret = null;
        final WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

        // A zero IP address is read as no Wi-Fi connection. findService then returns null, and
        // onDiscoveryResult stops the scan timer.
        if(wifiManager.getConnectionInfo().getIpAddress() != 0) {
            WifiManager.MulticastLock lock = wifiManager.createMulticastLock("graphicalanalysis");
            // If the task was cancelled, the lock is never acquired and null is returned.
            if (this.isCancelled()) {
            } else {
                // Without reference counting, a single release() frees the lock no matter how many
                // acquire() calls ran.
                lock.setReferenceCounted(false);
                lock.acquire();

                // make sure that it was held...
                if (lock.isHeld()) {

                    if (useNsd) {
                        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
                        ret = new DiscoveryResult(lock, nsd);

                    } else {
                        // set up the jmdns instance...
                        javax.jmdns.JmDNS jmdns = null;
                        try {
                            byte[] ipaddr = SensorUtils.intToBytes(((WifiManager) activity.getSystemService(Context
                                    .WIFI_SERVICE)).getConnectionInfo().getIpAddress());
                            InetAddress addr = null;
                            try {
                                addr = InetAddress.getByAddress(ipaddr);

                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            }
                            if (addr != null) {
                                jmdns = javax.jmdns.JmDNS.create(addr, addr.getHostName());

                            }

                        } catch (IOException e1) {
                            e1.printStackTrace();
                            jmdns = null;

                        }
                        // With no JmDNS instance the lock is released at once. The DiscoveryResult
                        // still carries the lock but holds a null service, so onDiscoveryResult
                        // treats it as a failure.
                        if (jmdns == null) {
                            lock.release();
                        } else {
                            lock.setReferenceCounted(true);
                            lock.acquire();
                        }

                        ret = new DiscoveryResult(lock, jmdns);

                    }
                }


            }

        }


        return ret;

    }


    protected void onDiscoveryResult(DiscoveryResult result) {
        // result is null when Wi-Fi had no address, when the task was cancelled, or when the lock
        // was not held.
        if (result == null || result.service == null) {
            // discovery failed, just cancel the timer
            discovery.scanTimer.stop();
        } else {
            discovery.start(result.lock, result.service);

        }
    }

    @Override
    protected DiscoveryResult doInBackground(Void... params) {
        return findService(params);
    }

    @Override
    protected void onPostExecute(DiscoveryResult result) {
        onDiscoveryResult(result);
    }
}
