package com.bratelix.android.gtmlib.ble;

import android.os.AsyncTask;

import java.io.IOException;

class SendTask extends AsyncTask<a.a.a_2, Void, Void> {
    final JmdnsDiscovery owner;
    SendTask(JmdnsDiscovery owner) {
        this.owner = owner;
    }

    /**
     * Calls b with the shared serviceType, then a, then close; a close failure is only printed.
     */
    protected Void sendAndClose(a.a.a_2... params) {
        a.a.a_2 jmdns = params[0];
        jmdns.b(ServiceDiscovery.serviceType, owner);
        jmdns.a();
        try {
            jmdns.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Void doInBackground(a.a.a_2... params) {
        return sendAndClose(params);
    }
}
