/*
 * Reads the Wi-Fi IPv4 address off the main thread and converts it to an InetAddress. The result
 * is then stored in the host activity's ipAddress field on the main thread.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.Activity;
import android.app.Service;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.bratelix.android.sensor.SensorUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

class IpAddressTask extends AsyncTask<Activity, Void, InetAddress> {
    final DialogHostActivity activity;

    IpAddressTask(final DialogHostActivity activity) {
        this.activity = activity;
    }

    @Override
    protected InetAddress doInBackground(final Activity... params) {
        // params[0] must be an activity; it is used only to reach the Wi-Fi system service.
        return lookupIpAddress(params);
    }

    protected InetAddress lookupIpAddress(final Activity... params) {
        InetAddress inetAddress = null;
        final WifiManager wifiManager = (WifiManager) params[0].getSystemService(Service.WIFI_SERVICE);
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        // The address arrives packed in an int, and SensorUtils.intToBytes turns it into the byte
        // array InetAddress needs.
        final int ip = connectionInfo.getIpAddress();
        try {
            // getByAddress throws UnknownHostException only for an illegal array length; in that
            // case null is returned.
            inetAddress = InetAddress.getByAddress(SensorUtils.intToBytes(ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
            inetAddress = null;
        }
        return inetAddress;
    }

    @Override
    protected void onPostExecute(final InetAddress inetAddress) {
        // onPostExecute runs on the main thread, so the activity field is written only from there.
        setIpAddress(inetAddress);
    }

    protected void setIpAddress(final InetAddress inetAddress) {
        this.activity.ipAddress = inetAddress;
    }
}
