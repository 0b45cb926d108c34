/*
 * Passes any received broadcast to its DataSource's notifySetup; DataSource registers it for
 * collectionModeChanged.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SetupReceiver extends BroadcastReceiver {
    final DataSource ds;
    SetupReceiver(DataSource ds) {
        this.ds = ds;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ds.notifySetup();

    }
}
