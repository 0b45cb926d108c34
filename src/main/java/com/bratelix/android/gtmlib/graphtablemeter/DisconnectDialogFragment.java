/*
 * Builds the confirmation dialog shown before a data source is disconnected. newInstance stores
 * the source and a finish flag in the arguments. onCreateDialog builds a message that names the
 * source and installs a show listener, which later wires the positive button to the disconnect
 * work.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.sensor.Sensor2;

public class DisconnectDialogFragment extends GtmDialogFragment {

    private static String sourceKey = "bleSource";

    public static DisconnectDialogFragment newInstance(Sensor2 source, boolean finishActivityWhenCanceled) {
        DisconnectDialogFragment frag = new DisconnectDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(sourceKey, source);
        args.putBoolean("FINISH_ACTIVITY", finishActivityWhenCanceled);
        frag.setArguments(args);

        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        GtmBaseActivity activity = (GtmBaseActivity) getActivity();
        // The message names the activity's current source, not the one stored in the arguments.
        Sensor2 source = activity.getDataSource();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The click listener is null here; the real handler replaces it in
        // DisconnectDialogShowListener.onShow. As a result the button no longer auto-dismisses,
        // and the handler dismisses the dialog itself after its work.
        builder.setPositiveButton(getString(StringResources.disconnect), null);
        builder.setNegativeButton(getString(StringResources.cancel), null);

        // Built-in sources are named by a generic built-in string rather than by their display
        // name.
        if (!source.isBuiltIn()) {
            builder.setMessage(getString(StringResources.action_confirm_disconnect, source.getDisplayName()));
        } else {
            builder.setMessage(getString(StringResources.action_confirm_disconnect, getString(StringResources.built_in_sensors)));

        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnShowListener(new DisconnectDialogShowListener(this, dialog, activity, source));

        return dialog;
    }


}
