/*
 * Shows a long toast with the given text through the owner's context; toastSensorStatus posts it
 * to the UI thread with runOnUiThread.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.widget.Toast;

class ToastRunnable implements Runnable {
        final SensorHandlerThread owner;
        final String message;
        ToastRunnable(SensorHandlerThread owner, String message)
        {
            this.owner = owner;
            this.message = message;
        }
        @Override
        public void run() {
            Toast.makeText(owner.context, message, Toast.LENGTH_LONG).show();
        }
    }
