/*
 * Adapts a VSTDiscoverer to the SensorDiscovererStub interface by forwarding name, consumer
 * registration and connector requests to it unchanged. Sensor discovery is forwarded too, with the
 * discoverer's base context added as the first argument, so callers pass only the id and consumer.
 */
package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.os.RemoteException;

class DiscovererStub extends SensorDiscovererStub {
    final VSTDiscoverer discoverer;

    DiscovererStub(VSTDiscoverer discoverer) {

        this.discoverer = discoverer;
    }

    @Override
    public String getName() {
        return discoverer.getName();
    }

    @Override
    public void registerConsumer(ScanCallback2 scanCallback) throws RemoteException {
        discoverer.registerConsumer(scanCallback);
    }

    @Override
    public void discoverSensor(String sensorId, SensorConsumer consumer) throws RemoteException {
        ConnectionRegistry.getInstance();
            discoverer.discoverSensor(discoverer.getBaseContext(), sensorId, consumer);


    }

    @Override
    public SensorConnector getConnector() {
        return discoverer.getConnector();
    }


}
