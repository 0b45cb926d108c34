/*
 * Reads the host typed into the field and starts a new HostResolveTask for it on each tap. A new
 * task is needed because an AsyncTask instance can execute only once.
 */
package com.bratelix.android.graphicalanalysis;

import android.view.View;
import android.widget.EditText;

class IpAddressConnectClickListener implements View.OnClickListener {
    final SpecifySourceActivity activity;
    final EditText input;

    IpAddressConnectClickListener(SpecifySourceActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        String host = input.getText().toString();
        new HostResolveTask(activity, host).execute(new Void[0]);
    }
}
