/*
 * Runs mDNS discovery through a JmDNS instance and receives its listener callbacks. DiscoveryTask
 * calls start with the lock and the JmDNS, and start registers this object for serviceType.
 * serviceAdded and serviceRemoved feed the base class's map and broadcasts. connectTo either
 * connects at once or asks JmDNS to resolve the service and waits for serviceResolved. stop
 * unregisters everything through a SendTask. The static pendingServiceName gates connection
 * attempts across all instances.
 */
package com.bratelix.android.gtmlib.ble;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;

/**
 * The ServiceListener callbacks; each one ignores events whose getName() is null.
 */
public class JmdnsDiscovery extends ServiceDiscovery implements javax.jmdns.ServiceListener {
    public JmdnsDiscovery(DialogHostActivity context) {
        super(context);
        // serviceType is static, so this overwrites it for every instance, including the value
        // SendTask passes to removeServiceListener.
        serviceType = "_bratelix-data._tcp.local.";
    }

    @Override
    public void serviceAdded(javax.jmdns.ServiceEvent event) {
        if (event.getName() != null) {
            onServiceFound(event);
        }
    }

    @Override
    public void start(WifiManager.MulticastLock lock, Object data) {
        // Discovery has produced a source, so the scan timer's run is ended before listening
        // starts.
        this.scanTimer.stop();
        this.multicastLock = lock;
        this.setPendingData(data);
        // started tells stop that there is a lock and a JmDNS instance to tear down.
        this.started = true;
        pendingServiceName = null;
        javax.jmdns.JmDNS jmdns = (javax.jmdns.JmDNS) data;
        if (jmdns != null) {
            jmdns.addServiceListener(serviceType, this);
        }

    }

    @Override
    public void stop() {
        // A non-null pending name makes connectTo refuse every request until reset() or
        // startDiscovery clears it.
        pendingServiceName = "that's all folks";
        synchronized (pendingServiceName) {
            this.retryTimer.stop();
            this.scanTimer.stop();
            if (this.started) {
                AsyncTask task = new SendTask(this);
                if (this.multicastLock != null) {
                    this.multicastLock.release();
                    this.multicastLock = null;
                }

                this.discoveredServices.clear();
                javax.jmdns.JmDNS jmdns = (javax.jmdns.JmDNS) this.getPendingData();
                // The JmDNS shutdown runs on the thread pool so that close() does not block the
                // calling thread.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new javax.jmdns.JmDNS[]{jmdns});
            }
        }
    }

    @Override
    public void connectTo(String pendingName) {
        javax.jmdns.ServiceEvent serviceInfo = (javax.jmdns.ServiceEvent) this.discoveredServices.get(pendingName);
        // Only one attempt runs at a time: the retry timer must be idle, no name may be pending,
        // and the name must still be in discoveredServices.
        if (!this.retryTimer.isRunning() && pendingServiceName == null && serviceInfo != null) {
            pendingServiceName = pendingName;
            synchronized (pendingServiceName) {
                // If getPort() is zero or getHostAddresses() is empty, the service info is requested again.
                if (serviceInfo.getInfo() != null && serviceInfo.getInfo().getPort() != 0
                        && serviceInfo.getInfo().getHostAddresses().length > 0) {
                    connectToService(serviceInfo);
                } else {
                    javax.jmdns.JmDNS jmdns = (javax.jmdns.JmDNS) this.getPendingData();
                    // The retry timer runs until serviceResolved leads to connectToService, which
                    // stops it, or until its listener fires.
                    this.retryTimer.start();
                    jmdns.requestServiceInfo(serviceInfo.getType(), serviceInfo.getName(), 1L);
                }
            }

        }
    }

    @Override
    public void serviceResolved(javax.jmdns.ServiceEvent serviceinfo) {
        // Needs getName(), getInfo(), a non-zero getPort() and a non-empty getInetAddresses(),
        // because connectToService reads getInetAddresses()[0] and getPort().
        if (serviceinfo.getName() != null && serviceinfo.getInfo() != null &&
                serviceinfo.getInfo().getPort() != 0 && serviceinfo.getInfo().getInetAddresses().length != 0) {
            this.connectToService(serviceinfo);

        }
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void serviceRemoved(javax.jmdns.ServiceEvent serviceinfo) {
        if (serviceinfo.getName() != null) {
            onServiceLost(serviceinfo);
        }
    }
}
