package com.bratelix.android.gtmlib.ble;

import android.net.wifi.WifiManager;

/**
 * Pairs the multicast lock with the NsdManager or JmDNS instance that DiscoveryTask created.
 */
public class DiscoveryResult{
    public Object service;
    public WifiManager.MulticastLock lock;
    public DiscoveryResult(WifiManager.MulticastLock lock, Object service) {
        this.service = service;
        this.lock = lock;

    }

}
