/*
 * Runs network service discovery through Android's NsdManager. start stores the multicast lock and
 * the manager, makes fresh forwarder listeners and asks the manager to discover serviceType. The
 * forwarders report found, lost and resolved services back through ServiceDiscovery's methods.
 * connectTo resolves a chosen service if needed. stop and onDiscoveryError release the lock and
 * stop the timers.
 */
package com.bratelix.android.gtmlib.ble;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;

public class NsdDiscovery extends ServiceDiscovery {
	boolean discovering;
	/**
	 * The listeners are static, so every instance shares them, and each call to start replaces
	 * them with listeners bound to the calling instance.
	 */
	static NsdManager.DiscoveryListener discoveryListener;
	static NsdManager.ResolveListener resolveListener;
	
	private void initListeners() {
		createResolveListener();
		createDiscoveryListener();
	}

	private void createDiscoveryListener() {
		discoveryListener = new NsdDiscoveryForwarder(this);
	}

	private void createResolveListener() {
		resolveListener = new NsdResolveForwarder(this);
	}

	/**
	 * The pending data must be an NsdManager. Exceptions are ignored here, and discovering becomes
	 * true only when the listener reports onDiscoveryStarted.
	 */
	private void startDiscovery2() {
		try {
			NsdManager manager = (NsdManager)getPendingData();
			manager.discoverServices(serviceType,
					NsdManager.PROTOCOL_DNS_SD, discoveryListener);
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void stop() {
		if (discovering) {
			((NsdManager)getPendingData()).stopServiceDiscovery(discoveryListener);
			discovering = false;
			scanTimer.stop();
			retryTimer.stop();

			if (multicastLock != null) {
				multicastLock.release();
				multicastLock = null;
			}
		}
	}

	@Override
	public void start(WifiManager.MulticastLock l, Object o) {
		// The steps run in order. The manager is stored as pending data before startDiscovery2
		// reads it back, and the listeners are built before discoverServices gets them.
		scanTimer.stop();
		pendingServiceName = null;
		multicastLock = l;
		setPendingData(o);
		initListeners();
		startDiscovery2();
	}

	@Override
	public void connectTo(String serviceId) {
		// Ignored while a resolve is outstanding. pendingServiceName or the running retry timer
		// marks that state. serviceId has to be a key of discoveredServices, because the lookup
		// result is used without a check.
		if (!retryTimer.isRunning() && pendingServiceName == null) {
			NsdServiceInfo service = (NsdServiceInfo) discoveredServices.get(serviceId);
			// Port 0 means the service is not yet resolved. For example, a service found with port
			// 0 gets pendingServiceName set, the retry timer started and an asynchronous resolve.
			// A service with a known port skips the manager and goes straight to
			// onServiceResolved.
			if (service.getPort() == 0) {
				NsdManager manager = (NsdManager)getPendingData();
				pendingServiceName = service.getServiceName();
				retryTimer.start();
				manager.resolveService(service, resolveListener);
			} else {
				pendingServiceName = service.getServiceName();
				resolveListener.onServiceResolved(service);				
			}
		}
	}

	@Override
	public void onRestart() {
	}

	/**
	 * Does the same cleanup as stop and also tells the user, but does not call
	 * stopServiceDiscovery, since this path follows a failed start or stop.
	 */
	public void onDiscoveryError() {
		retryTimer.stop();
		discovering = false;
		scanTimer.stop();

		if (multicastLock != null) {
			multicastLock.release();
			multicastLock = null;
		}

		Toast.makeText(context, context.getString(StringResources.nsd_os_error), Toast.LENGTH_LONG).show();
	}
	
	protected NsdDiscovery(DialogHostActivity context) {
		super(context);
	}
}
