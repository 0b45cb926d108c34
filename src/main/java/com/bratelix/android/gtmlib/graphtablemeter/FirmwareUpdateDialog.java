/*
 * Dialog fragment that tells the user about a sensor firmware update. newInstance stores the
 * firmware version and sensor name in the fragment arguments. onCreateDialog reads them back,
 * places them in a formatted first message line, adds a fixed second line, and labels the single
 * button with the sensor name.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;

public class FirmwareUpdateDialog
    extends GtmDialogFragment
{
    private static final String ARG_FW_VERSION = "fwVersion";
    private static final String ARG_SENSOR_NAME = "sensorName";

    /**
     * Values are passed through the arguments Bundle rather than fields, so the platform can
     * restore them when it recreates the fragment.
     */
    public static FirmwareUpdateDialog newInstance(String fwVersion, String sensorName)
    {
        FirmwareUpdateDialog f = new FirmwareUpdateDialog();
        Bundle args = new Bundle();
        args.putString(ARG_FW_VERSION, fwVersion);
        args.putString(ARG_SENSOR_NAME, sensorName);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState)
    {
        final GtmBaseActivity a = (GtmBaseActivity)getActivity();
        final String fwVersion = getArguments().getString(ARG_FW_VERSION);
        final String sensorName = getArguments().getString(ARG_SENSOR_NAME);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setTitle(getString(StringResources.gw_firmware_update));

        ViewGroup layout = (ViewGroup)getActivity().getLayoutInflater().inflate(LayoutResources.gw_cannot_update_firmware_dlg, null);
        alertDialogBuilder.setView(layout);

        final TextView tv = (TextView) layout.findViewById(ViewIds.gw_cannot_upgrade_line_1);
        // The version and the sensor name fill the message's format arguments in that order.
        tv.setText(getString(StringResources.gw_firmware_update_message, fwVersion, sensorName));

        final TextView tv2 = (TextView) layout.findViewById(ViewIds.gw_cannot_upgrade_line_2);
        tv2.setText(getString(StringResources.gw_update_kitkat_required));
        // The positive button has no listener, so pressing it only closes the dialog.
        alertDialogBuilder.setPositiveButton(getString(StringResources.gw_update_continue, sensorName), null);

        final AlertDialog newOne  = alertDialogBuilder.create();

        return newOne;
    }
}
