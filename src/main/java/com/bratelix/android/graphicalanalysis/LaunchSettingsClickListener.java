package com.bratelix.android.graphicalanalysis;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

/**
 * The location-permission rationale's button: opens this app's page in the system settings, where
 * a permission denied for good can be granted again.
 */
public class LaunchSettingsClickListener implements View.OnClickListener {
    private final Activity activity;
    private final Fragment fragment;

    public LaunchSettingsClickListener(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    /** For a dialog fragment, whose activity is read when the button is tapped. */
    public LaunchSettingsClickListener(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Activity host = (activity != null) ? activity : fragment.getActivity();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", host.getPackageName(), null));
        host.startActivity(intent);
    }
}
