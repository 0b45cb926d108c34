package com.bratelix.android.graphicalanalysis;

import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bratelix.android.gtmlib.ble.UnableToAccessSourceDialog;

import java.net.InetAddress;
import java.net.UnknownHostException;

class HostResolveTask extends AsyncTask {

    NsdServiceInfo serviceInfo = new NsdServiceInfo();
    SpecifySourceActivity activity;
    String host;
    InetAddress address = null;

    public HostResolveTask(SpecifySourceActivity activity, String host) {
        this.activity = activity;
        this.host = host;
    }

    protected NsdServiceInfo resolveHost(Void... params) {
        host = host.replace("http://", "");
        String[] split = TextUtils.split(host, ":");

        if (split.length > 0) {
            String hostName = split[0];

            int port = 80;
            if (1 < split.length) {
                try {
                    port = Integer.parseInt(split[1]);
                } catch (NumberFormatException e) {
                }
            }

            try {
                address = InetAddress.getByName(hostName);
                serviceInfo.setServiceName(hostName);
                serviceInfo.setHost(address);
                serviceInfo.setPort(port);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return serviceInfo;
    }


    protected void deliverResult(NsdServiceInfo serviceInfo) {
        super.onPostExecute(serviceInfo);
        // Tests the address field rather than the info passed in, because serviceInfo is returned
        // even when the lookup failed.
        if (address != null) {
            activity.connectToService(
                    serviceInfo);
        } else {
            UnableToAccessSourceDialog dialog =
                    UnableToAccessSourceDialog.newInstance(host);
            activity.showDialog(dialog);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return resolveHost((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((NsdServiceInfo) o);
    }
}
