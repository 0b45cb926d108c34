/*
 * Negative-button handler that closes the details dialog only when the fragment isn't busy, the
 * activity's gweaPending flag is clear and DataWorld reports no change. Otherwise the click is
 * ignored.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

import com.bratelix.android.gtmlib.dataworld.DataWorld;

class DismissClickListener2 implements View.OnClickListener {

    final DialogShowListener owner;

    DismissClickListener2(DialogShowListener owner) {
        this.owner = owner;
    }

    @Override public void onClick(View v) {
        if (!owner.fragment.busy && !owner.activity.gweaPending &&
                !DataWorld.isChanged()) {
            owner.fragment.dismiss();
        }
    }
}
