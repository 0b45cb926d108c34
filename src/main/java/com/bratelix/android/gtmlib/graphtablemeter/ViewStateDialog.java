/*
 * Dialog fragment that offers the display modes as a single-choice list. newInstance stores the
 * current mode and whether meters are allowed as arguments. onCreateDialog turns them into the
 * checked index, builds the option labels in the same order, and gives both to a
 * ViewModeClickListener.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;

public class ViewStateDialog
    extends GtmDialogFragment
{
    private static final String ARG_VIEW_STATE = "viewState";
    private static final String ARG_ALLOW_METERS = "allowMeters";

    public static ViewStateDialog newInstance(DisplayMode viewState, boolean allowMeters)
    {
        ViewStateDialog f = new ViewStateDialog();
        Bundle args = new Bundle();
        // The mode is stored with toString and read back with valueOf, so toString must return the
        // constant's name.
        args.putString(ARG_VIEW_STATE, viewState.toString());
        args.putInt(ARG_ALLOW_METERS, allowMeters ? 1 : 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        GtmBaseActivity a = (GtmBaseActivity) getActivity();

        final DisplayMode viewState = DisplayMode.valueOf(getArguments().getString(ARG_VIEW_STATE));
        final int which;
        final boolean allowMeters = 1 == getArguments().getInt(ARG_ALLOW_METERS);

        // Index positions follow the option order built below. When meters are allowed, a meters
        // entry comes first and every other index moves up by one. Example: TABLE_GRAPH is 5 with
        // meters and 4 without.
        switch (viewState)
        {
        case GRAPH_1:
            which = allowMeters ? 2 : 1;
            break;
        case GRAPH_2:
            which = allowMeters ? 3 : 2;
            break;
        case GRAPH_3:
            which = allowMeters ? 4 : 3;
            break;
        case TABLE_GRAPH:
            which = allowMeters ? 5 : 4;
            break;
        case TABLE:
            which = allowMeters ? 1 : 0;
            break;
        case METER_DIGITAL:
            // METER_DIGITAL maps to the first entry, whether or not meters are allowed.
            which = 0;
            break;
        default:
            // Index -1 means no item starts checked.
            which = -1;
            break;
        }

        // The array holds six entries with meters and five without, so it must change whenever an
        // option is added.
        final CharSequence[] options = new CharSequence[allowMeters ? 6 : 5];
        int i = 0;
        if (allowMeters)
            options[i++] = getString(StringResources.viewstate_meters);
        options[i++] = getString(StringResources.viewstate_table);
        options[i++] = getString(StringResources.viewstate_1_graph);
        options[i++] = getString(StringResources.viewstate_2_graphs);
        options[i++] = getString(StringResources.viewstate_3_graphs);
        options[i++] = getString(StringResources.gin_and_tonic);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // The listener is given the starting index and the meters flag, so it can interpret the
        // index chosen in the same layout.
        alertDialogBuilder.setSingleChoiceItems(options, which, new ViewModeClickListener(this, which, allowMeters, a));

        alertDialogBuilder.setNegativeButton(getString(StringResources.cancel), null);

        final AlertDialog newDialog  = alertDialogBuilder.create();
        // Touching outside the dialog cancels it, just as the cancel button does, and neither has
        // a listener.
        newDialog.setCanceledOnTouchOutside(true);

        return newDialog;
    }
}
