/*
 * Adds a source to the activity's static sources list when a discovery broadcast arrives, unless
 * one with the same display name is already listed. The broadcast says how the service was found:
 * a native discovery carries an NsdServiceInfo, the other kind only an address string, and the new
 * Sensor2 is built from whichever applies. Each added source gets a unique experiment file path,
 * and the list view is refreshed only when something was added.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.bratelix.android.sensor.DiscoveryType;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;

class CssServiceFoundReceiver extends BroadcastReceiver {

    final CssSourceSelectorActivity activity;

    CssServiceFoundReceiver(CssSourceSelectorActivity activity) {
        this.activity = activity;
    }

    /**
     * adds a newly discovered Connected Science source to the list unless it is already listed
     * @param context the context in which this Receiver is receiving the broadcast
     * @param intent the broadcast describing the discovered service
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        boolean found = false;
        boolean jmdns = false;

        String discoveryType = intent.getStringExtra("multicast_listener_type");
        NsdServiceInfo serviceInfo = null;
        String name = null;
        if (discoveryType.equals(DiscoveryType.TYPE_NATIVE.toString())) {
            jmdns = false;
            serviceInfo = intent.getParcelableExtra("nsd_service");
            name = serviceInfo.getServiceName();
        } else if (discoveryType.equals(DiscoveryType.TYPE_JMDNS.toString())) {
            jmdns = true;
            name = intent.getStringExtra("arg_ip_addr");
        }

        // Compares each display name with the service name or address taken above;
        // TextUtils.equals treats two nulls as equal.
        for (Sensor2 source : CssSourceSelectorActivity.sources) {
            String displayName = source.getDisplayName();

            if (TextUtils.equals(displayName, name)) {
                found = true;
                break;
            }
        }

        if (!found) {
            String path = SensorUtils.uniqueFileName(activity, activity.getString(R.string.the_word_experiment));
            // The ternary chooses the constructor argument: the address string in the address-only
            // case, otherwise the service info.
            Sensor2 cssSensor = new Sensor2(activity, jmdns ? name : serviceInfo, SensorType.CONNECTED_SCIENCE, path);
            CssSourceSelectorActivity.sources.add(cssSensor);

            activity.refreshSourceList();
        }
    }
}
