/*
 * Moves from the source type selector to the stream selector screen, finishing the type selector
 * so it leaves the back stack.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.Intent;
import android.view.View;

class OpenStreamSelectorClickListener implements View.OnClickListener {

    final SourceTypeSelectorActivity activity;

    OpenStreamSelectorClickListener(SourceTypeSelectorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, LQStreamSelectorActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
