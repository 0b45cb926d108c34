package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataSource;

/** Dialog to allow user to return to factory calibration */
public class RestoreCalibrationDialog  extends GtmDialogFragment  {
    /**
     * The source is passed through this static field rather than the arguments Bundle, so only one
     * dialog's source is held at a time. onDismiss clears it unless the activity is changing configuration.
     */
    static DataSource source = null;
    boolean hasSource;
    private static String bleSourceKey = "bleSource";

    public static RestoreCalibrationDialog newInstanceWithSource(DataSource bleSource) {
        source = bleSource;
        RestoreCalibrationDialog f = new RestoreCalibrationDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * This leaves source untouched and relies on onDismiss having cleared it after any earlier
     * source dialog.
     */
    public static RestoreCalibrationDialog newInstance() {
        RestoreCalibrationDialog f = new RestoreCalibrationDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // hasSource is fixed when the dialog is built, and both button listeners branch on it.
        hasSource = (null != source);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(getString(StringResources.action_restore_factory_calibration));
        builder.setMessage(getString(StringResources.gw_restore_defaults_warning));
        builder.setPositiveButton(getString(StringResources.action_restore), new RestoreCalibrationPositiveListener(this));
        builder.setNegativeButton(getString(StringResources.cancel), new RestoreCalibrationNegativeListener(this));

        final AlertDialog dlg = builder.create();
        // Outside touches do not cancel, so closing goes through a button or the back key. Back
        // runs neither button listener.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            source = null;
        }
        super.onDismiss(dialog);
    }

}
