package com.bratelix.android.gtmlib.ble;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;

/**
 * Overrides a, b and c come from a.a.i; each one ignores events whose c() is null.
 */
public class JmdnsDiscovery extends ServiceDiscovery implements a.a.i {
    public JmdnsDiscovery(DialogHostActivity context) {
        super(context);
        // serviceType is static, so this overwrites it for every instance, including the value
        // SendTask passes to b.
        serviceType = "_bratelix-data._tcp.local.";
    }

    @Override
    public void a(a.a.f event) {
        if (event.c() != null) {
            onServiceFound(event);
        }
    }

    @Override
    public void start(WifiManager.MulticastLock lock, Object data) {
        // Stops the scan timeout set by startDiscovery, since discovery data has now arrived.
        this.scanTimer.stop();
        this.multicastLock = lock;
        this.setPendingData(data);
        this.started = true;
        // Clears any pending name so that connectTo can accept a new one.
        pendingServiceName = null;
        a.a.a_2 jmdns = (a.a.a_2) data;
        // data may be null; nothing is registered then, but started is still true.
        if (jmdns != null) {
            jmdns.a(serviceType, this);
        }

    }

    @Override
    public void stop() {
        // A non-null marker makes connectTo refuse requests, because it needs pendingServiceName
        // to be null until reset or a new start.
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
                a.a.a_2 jmdns = (a.a.a_2) this.getPendingData();
                // The jmdns teardown runs on a pool thread rather than on the caller's thread.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new a.a.a_2[]{jmdns});
            }
        }
    }

    @Override
    public void connectTo(String pendingName) {
        a.a.f serviceInfo = (a.a.f) this.discoveredServices.get(pendingName);
        // Only one connect at a time: refused while a retry runs or a name is pending, or when the
        // name was never discovered.
        if (!this.retryTimer.isRunning() && pendingServiceName == null && serviceInfo != null) {
            pendingServiceName = pendingName;
            synchronized (pendingServiceName) {
                // If j() is non-zero but f() is empty, nothing happens and the name stays pending.
                if (serviceInfo.d() != null && serviceInfo.d().j() != 0) {
                    if (serviceInfo.d().f().length > 0) {
                        connectToService(serviceInfo);
                    }
                } else {
                    a.a.a_2 jmdns = (a.a.a_2) this.getPendingData();
                    // retryTimer ticks after 7500 ms; connectToService stops it when the name
                    // matches.
                    this.retryTimer.start();
                    jmdns.a(serviceInfo.b(), serviceInfo.c(), 1L);
                }
            }

        }
    }

    @Override
    public void c(a.a.f serviceinfo) {
        // Needs c(), d(), a non-zero j() and a non-empty g(), because connectToService reads
        // g()[0] and j().
        if (serviceinfo.c() != null && serviceinfo.d() != null &&
                serviceinfo.d().j() != 0 && serviceinfo.d().g().length != 0) {
            this.connectToService(serviceinfo);

        }
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void b(a.a.f serviceinfo) {
        if (serviceinfo.c() != null) {
            onServiceLost(serviceinfo);
        }
    }
}
