/*
 * Opens CssSourceSelectorActivity and finishes the type selector only when Wi-Fi reports an IP
 * address. Otherwise it shows the no_wifi toast and stays on the current screen.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.Toast;

class WifiCheckClickListener implements View.OnClickListener {

    final SourceTypeSelectorActivity activity;

    WifiCheckClickListener(SourceTypeSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WifiManager wifiMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();

        // WifiInfo reports 0 as the IP address when Wi-Fi holds none, which is taken here to mean
        // not connected.
        if (ipAddress == 0) {
            String meg = activity.getString(R.string.no_wifi);
            Toast.makeText(activity, meg, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(activity, CssSourceSelectorActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
