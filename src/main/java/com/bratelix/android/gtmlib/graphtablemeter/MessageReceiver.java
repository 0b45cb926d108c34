/*
 * Reacts to a broadcast carrying a data path in its "message" extra. It renames the activity's
 * data source to a unique file name derived from that path, then refreshes the action bar.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bratelix.android.sensor.SensorUtils;

class MessageReceiver extends BroadcastReceiver {
    final GtmBaseActivity activity;

    MessageReceiver(GtmBaseActivity dataDisplayActivity) {
        this.activity = dataDisplayActivity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        GtmBaseActivity dd = activity;
        String datapath = intent.getStringExtra("message");
        if (datapath != null) {
            String cn = SensorUtils.uniqueFileName(dd, datapath);
            if (!TextUtils.equals(cn, activity.dataSource.getFileName())) activity.dataSource.setFileName(cn);
        }
        // Runs even when the extra is missing.
        dd.updateActionBar();
    }
}
