/*
 * Tears down a JmDNS instance on a background thread once JmdnsDiscovery.stop hands it over.
 * doInBackground forwards its parameters to sendAndClose, which uses only the first one, so the
 * instance must be passed as the first argument.
 */
package com.bratelix.android.gtmlib.ble;

import android.os.AsyncTask;

import java.io.IOException;

class SendTask extends AsyncTask<javax.jmdns.JmDNS, Void, Void> {
    final JmdnsDiscovery owner;
    SendTask(JmdnsDiscovery owner) {
        this.owner = owner;
    }

    /**
     * Calls removeServiceListener with the shared serviceType, then unregisterAllServices, then
     * close; a close failure is only printed.
     */
    protected Void sendAndClose(javax.jmdns.JmDNS... params) {
        javax.jmdns.JmDNS jmdns = params[0];
        jmdns.removeServiceListener(ServiceDiscovery.serviceType, owner);
        jmdns.unregisterAllServices();
        try {
            jmdns.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Void doInBackground(javax.jmdns.JmDNS... params) {
        return sendAndClose(params);
    }
}
