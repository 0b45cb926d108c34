/*
 * Shared base for mDNS service discovery that turns a found service into a graph screen launch.
 * startDiscovery runs a DiscoveryTask and the scan timer, and the task's result reaches the
 * subclass's start. Listener callbacks call onServiceFound and onServiceLost, which keep
 * discoveredServices keyed by name and send local broadcasts. The UI then picks a name through
 * connectTo, which stores it in the static pendingServiceName. connectToService opens
 * GtmBaseActivity with a new Sensor2 only for that pending name and then clears it.
 */
package com.bratelix.android.gtmlib.ble;

import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.DiscoveryType;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.sensor.TickListener;

import java.net.InetAddress;
import java.util.WeakHashMap;

// a class to use either the native or the jmdns implementation
public abstract class ServiceDiscovery {
    protected final DialogHostActivity context;
    /**
     * Static, so every discovery instance shares it. It names the one service that a connection is
     * under way for. The constructor, reset(), startDiscovery and a successful connectToService
     * clear it.
     */
    public static String pendingServiceName = null;

    /**
     * Keyed by service name. As a WeakHashMap, its entries can disappear once the name string is
     * no longer reachable elsewhere, so a lookup may return null.
     */
    protected final WeakHashMap discoveredServices = new WeakHashMap();
    public WifiManager.MulticastLock multicastLock = null;
    /**
     * JmdnsDiscovery.connectTo starts this timer while a service is being resolved. Its listener
     * is the shared timeoutListener.
     */
    public RepeatingTimer retryTimer = new RepeatingTimer(7500L, true);
    /**
     * Runs while DiscoveryTask works. Its listener is replaced on every startDiscovery.
     */
    public RepeatingTimer scanTimer = new RepeatingTimer(60000L, true);
    private static final TickListener timeoutListener = new ScanTimeoutListener();

    /**
     * Always builds the JmDNS implementation.
     */
    public static ServiceDiscovery create(DialogHostActivity context) {
        return new JmdnsDiscovery(context);

    }

    public static void reset() {
        pendingServiceName = null;
    }

    /**
     * JmdnsDiscovery's constructor replaces this value for all instances.
     */
    protected static String serviceType = "_bratelix-data._tcp.";
    protected boolean started = false;

    // data handed over to the discovery so that it can be used in the background
    private Object pendingData = null;

    public ServiceDiscovery(DialogHostActivity context) {
        pendingServiceName = null;
        this.context = context;
        this.retryTimer.setListener(timeoutListener);


    }

    public abstract void stop();

    // signals the discover to start looking for the service. or do whatever you want. just don't block
    // the GUI thread
    public abstract void start(WifiManager.MulticastLock lock, Object data);

    public void onServiceFound(Object service) {
        // the service may come either from the native nsd manager or from jmdns
        if (service instanceof NsdServiceInfo) {
            NsdServiceInfo info = (NsdServiceInfo) service;
            // Only services whose type equals the current static serviceType are recorded and
            // broadcast.
            if (info.getServiceType().equals(serviceType)) {
                Intent intent = new Intent();
                intent.setAction("com.bratelix.android.multicast_service_found");
                intent.putExtra("multicast_listener_type", DiscoveryType.TYPE_NATIVE.toString());

                this.discoveredServices.put(info.getServiceName(), info);
                intent.putExtra("nsd_service", info);

                android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else if (service instanceof javax.jmdns.ServiceEvent) {
            javax.jmdns.ServiceEvent info = (javax.jmdns.ServiceEvent) service;
            Intent intent = new Intent();
            intent.setAction("com.bratelix.android.multicast_service_found");
            intent.putExtra("multicast_listener_type", DiscoveryType.TYPE_JMDNS.toString());
            // the service name
            intent.putExtra("arg_ip_addr", info.getName());
            // Stored under getName(), the key connectTo uses for its lookup.
            this.discoveredServices.put(info.getName(), info);
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }


    }

    public abstract void connectTo(String pendingName);

    public abstract void onRestart();



    public void onServiceLost(Object service) {
        String arg;
        // An object of neither type gives a null name. The map is then left unchanged, but the
        // lost broadcast is still sent, with a null arg_ip_addr.
        if (service instanceof NsdServiceInfo) {
            arg = ((NsdServiceInfo) service).getServiceName();
        } else if (service instanceof javax.jmdns.ServiceEvent) {
            arg = ((javax.jmdns.ServiceEvent) service).getName();
        } else {
            arg = null;
        }
        // remove it from the discovered services. it's gone!
        this.discoveredServices.remove(arg);
        Intent intent = new Intent();
        intent.setAction("com.bratelix.android.multicast_service_lost");
        intent.putExtra("arg_ip_addr", arg);

        android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    public void connectToService(Object service) {
        // the service found params are slightly different for nsd and jmdns
        if (service instanceof NsdServiceInfo) {
            NsdServiceInfo info = (NsdServiceInfo) service;
            // Only the service that connectTo marked as pending is opened. Any other resolved
            // service is ignored.
            if (pendingServiceName != null && info.getServiceName().equals(pendingServiceName)) {
                // Stopping the retry timer first keeps its listener from firing after the
                // connection is handed over.
                retryTimer.stop();

                synchronized (pendingServiceName) {
                    // The data file name comes from SensorUtils.uniqueFileName, seeded with the
                    // experiment string.
                    String fileName = SensorUtils.uniqueFileName(context, ServiceDiscovery.this.context.getString(StringResources.the_word_experiment));
                    Sensor2 cs = new Sensor2(context, info, SensorType.CONNECTED_SCIENCE, fileName);
                    Intent intent = new Intent(ServiceDiscovery.this.context, GtmBaseActivity.class);

                    intent.putExtra("selectedDataSource", cs);
                    ServiceDiscovery.this.context.startActivity(intent);
                    // Clearing the name inside the block lets the next connectTo proceed.
                    pendingServiceName = null;
                }

            }


        } else if (service instanceof javax.jmdns.ServiceEvent) {
            javax.jmdns.ServiceEvent serviceInfo = (javax.jmdns.ServiceEvent) service;
            if (serviceInfo != null && serviceInfo.getName() != null) {
                if (pendingServiceName != null && serviceInfo.getName().equals(pendingServiceName)) {
                    retryTimer.stop();

                    javax.jmdns.ServiceInfo info = serviceInfo.getInfo();
                    InetAddress[] addresses = info.getInetAddresses();
                    // Only the first resolved address is used. With no address nothing happens,
                    // and the pending name stays set.
                    if (addresses.length != 0) {

                        InetAddress addr = addresses[0];
                        int port = info.getPort();

                        synchronized (pendingServiceName) {
                            String fileName = SensorUtils.uniqueFileName(context, context.getString(StringResources.the_word_experiment));

                            Sensor2 cs = new Sensor2(context, serviceInfo.getName(), port, fileName);
                            cs.hostAddress = addr.getHostAddress();

                            Intent intent = new Intent(context, GtmBaseActivity.class);
                            intent.putExtra("selectedDataSource", cs);
                            context.startActivity(intent);
                            pendingServiceName = null;
                        }
                    }
                }


            }
        }
    }


    // fires a task to do the heavy duty stuff and starts the scan timer.
    public void startDiscovery() {
        pendingServiceName = null;
        // The third argument selects NsdManager only for NsdDiscovery instances, so a
        // JmdnsDiscovery gets a JmDNS instance.
        DiscoveryTask task = new DiscoveryTask(this.context, this, this instanceof NsdDiscovery);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // schedule the timer to cancel when the thing times out.
        this.scanTimer.setListener(new DiscoveryCancelTask(this, task));
        this.scanTimer.start();
    }


    public void onServiceRemoved(Object serviceInfo) {
        String arg = null;
        // Nothing happens unless a connection is pending.
        if (ServiceDiscovery.this.pendingServiceName != null) {
            if (serviceInfo instanceof NsdServiceInfo) {
                NsdServiceInfo info = (NsdServiceInfo) serviceInfo;
                arg = info.getServiceName();
            } else if (serviceInfo instanceof javax.jmdns.ServiceEvent) {
                javax.jmdns.ServiceEvent service = (javax.jmdns.ServiceEvent) serviceInfo;
                arg = service.getName();
            }
            if (arg != null) {
                // If the removed service is the pending one, the retry is cancelled and the
                // pending name cleared. In every case where a name was found, the graph screen is
                // then launched with a new Sensor2 built from the removed service.
                if(TextUtils.equals(ServiceDiscovery.this.pendingServiceName, arg)) {
                    if (retryTimer.isRunning()) {
                        retryTimer.stop();
                    }
                    pendingServiceName = null;
                }
                // The graph screen takes the new source from its "selectedDataSource" extra, as
                // for a resolved jmdns service.
                Sensor2 entity = new Sensor2(context, serviceInfo, SensorType.CONNECTED_SCIENCE, arg);
                Intent intent = new Intent(context, GtmBaseActivity.class);
                intent.putExtra("selectedDataSource", entity);
                ServiceDiscovery.this.context.startActivity(intent);
            }
        }
    }


    /**
     * Holds the NsdManager or JmDNS from DiscoveryTask; JmdnsDiscovery casts it back.
     */
    public Object getPendingData() {
        return this.pendingData;
    }

    /**
     * JmdnsDiscovery.start stores the JmDNS here before registering its listener, and stop and
     * connectTo read it back.
     */
    public void setPendingData(Object data) {
        this.pendingData = data;
    }
}
