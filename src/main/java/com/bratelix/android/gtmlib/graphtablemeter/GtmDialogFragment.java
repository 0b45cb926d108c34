/*
 * Base dialog fragment that, when its view is destroyed, tells a DialogHostActivity host to clear
 * its open-dialog record; canDismiss defaults to true.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.DialogFragment;

public class GtmDialogFragment extends DialogFragment {
    public boolean canDismiss() {
        return true;
    }

    @Override
    public void onDestroyView() {
        if (getActivity() instanceof DialogHostActivity) {
            ((DialogHostActivity)getActivity()).clearOpenDialog();
        }
        super.onDestroyView();
    }

}
