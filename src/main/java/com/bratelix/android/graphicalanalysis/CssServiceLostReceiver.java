package com.bratelix.android.graphicalanalysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratelix.android.sensor.Sensor2;

class CssServiceLostReceiver extends BroadcastReceiver {

    final CssSourceSelectorActivity activity;

    CssServiceLostReceiver(CssSourceSelectorActivity activity) {
        this.activity = activity;
    }

    /**
     * removes the source whose address is given in the broadcast from the list
     * @param context the context in which this Receiver is receiving the broadcast
     * @param intent the broadcast naming the lost source
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        String mName = intent.getStringExtra("arg_ip_addr");
        // Only the first source whose display name equals the given address is removed.
        for (Sensor2 source : CssSourceSelectorActivity.sources) {
            String displayName = source.getDisplayName();

            if (TextUtils.equals(displayName, mName)) {
                CssSourceSelectorActivity.sources.remove(source);
                activity.refreshSourceList();
                // The break ends the loop right after the removal, so the loop's iterator does not
                // step over the changed list.
                break;
            }
        }
    }
}
