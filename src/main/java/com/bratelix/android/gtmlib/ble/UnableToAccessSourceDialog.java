/*
 * Shows an alert naming a source that can't be accessed, with one OK button that dismisses it.
 */
package com.bratelix.android.gtmlib.ble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.GtmDialogFragment;

/**
 * Dialog telling the user that the named source can't be accessed.
 */
public class UnableToAccessSourceDialog extends GtmDialogFragment {
    /**
     * Stores the name in the arguments bundle, which the fragment framework keeps across
     * recreation; a dialog created any other way leaves onCreateDialog with no arguments.
     */
    public static UnableToAccessSourceDialog newInstance(String name) {
        UnableToAccessSourceDialog f = new UnableToAccessSourceDialog();
        Bundle args = new Bundle();
        args.putString("name", name);
        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String name = args.getString("name");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(this.getString(StringResources.unable_to_access_source, name));
        builder.setPositiveButton(StringResources.ok, new DismissClickListener(this));
        Dialog result = builder.create();
        // Touching outside the dialog also closes it.
        result.setCanceledOnTouchOutside(true);
        return result;
    }
}
