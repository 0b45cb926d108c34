/*
 * Handles a press on the disconnect dialog's positive button. It stops data collection, and also
 * stops the sensor when the source is device-backed. It then asks the activity to finish or
 * disconnect and dismisses the dialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class DisconnectClickListener implements View.OnClickListener {
    final DisconnectDialogShowListener showListener;

    DisconnectClickListener(DisconnectDialogShowListener disconnectDialogShowListener) {
        this.showListener = disconnectDialogShowListener;
    }

    @Override
    public void onClick(View view) {
        showListener.activity.setCollectionActive(false);

        if (showListener.source.isDeviceBacked()) {
            showListener.activity.setSensorActive(false);
        }

        // The flag is the FINISH_ACTIVITY argument stored by DisconnectDialogFragment.newInstance.
        boolean finishIfAlreadyDisconnected = showListener.fragment.getArguments().getBoolean("FINISH_ACTIVITY");
        showListener.activity.finishOrDisconnect(finishIfAlreadyDisconnected, true);
        showListener.fragment.dismiss();
    }

}
