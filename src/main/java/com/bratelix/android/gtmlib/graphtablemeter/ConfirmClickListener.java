/*
 * Positive-button handler installed by DialogShowListener. A click saves the name and dismisses
 * through the owner's fragment.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {

    final DialogShowListener owner;

    ConfirmClickListener(DialogShowListener owner) {
        this.owner = owner;
    }

    @Override public void onClick(View v) {
        owner.fragment.saveNameAndDismiss();
    }

}
