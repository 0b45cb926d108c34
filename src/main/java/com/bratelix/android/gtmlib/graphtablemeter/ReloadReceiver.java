/*
 * On any broadcast, sets the activity's pending flag and then asks the activity to re-evaluate its
 * mode, with the flag already raised when that call runs.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ReloadReceiver extends BroadcastReceiver {
    final GtmBaseActivity activity;

    ReloadReceiver(GtmBaseActivity dataDisplayActivity) {
        this.activity = dataDisplayActivity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        activity.gweaPending = true;
        activity.maybeSwitchGweaMode();
    }
}
