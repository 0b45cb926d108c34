/*
 * Shows an alert reporting whether Wi-Fi is enabled. newInstance stores the flag in the fragment
 * arguments under "wifiEnable", and onCreateDialog reads it back to choose the message, so the
 * flag is kept when the fragment is re-created.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.StringResources;

public class WifiToggleDialogFragment extends GtmDialogFragment {

    public static WifiToggleDialogFragment newInstance(boolean wifiEnable) {
        WifiToggleDialogFragment adf = new WifiToggleDialogFragment();

        // Supply args as an argument.
        Bundle args = new Bundle();
        args.putBoolean("wifiEnable", wifiEnable);

        adf.setArguments(args);

        return adf;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.gtm_wifi_toggle_dialog, null);
        builder.setView(root);
        // Relies on the arguments bundle set in newInstance.
        boolean wifiEnable = getArguments().getBoolean("wifiEnable");
        int message = wifiEnable ? StringResources.wifi_is_enabled : StringResources.wifi_is_disabled;
        builder.setMessage(message);
        builder.setTitle(StringResources.app_name);
        // With a null listener the OK button only closes the dialog.
        builder.setNeutralButton(StringResources.ok, null);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
