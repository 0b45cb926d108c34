/*
 * Handles the scan button on the specify-source screen. It refreshes the activity's camera
 * permission flag, hides the keyboard, and then either starts the scan or explains why it cannot.
 * The scan runs only when the device has a camera and permission is granted. Otherwise the
 * listener requests the permission, showing a rationale toast first when Android says one is due,
 * or reports the missing camera.
 */
package com.bratelix.android.graphicalanalysis;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

class CameraScanClickListener implements View.OnClickListener {
    final SpecifySourceActivity activity;
    final EditText inputField;

    CameraScanClickListener(SpecifySourceActivity activity, EditText inputField) {
        this.activity = activity;
        this.inputField = inputField;
    }
    
    @Override
    public void onClick(View v) {
        // Stored on the activity rather than locally, so the activity keeps the permission state
        // as of the last tap.
        activity.permissionGranted = ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Dismisses the soft keyboard raised by the input field so it does not stay over the
        // scanner or the toasts.
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        PackageManager packageManager = activity.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && activity.permissionGranted) {
            jim.h.common.android.lib.zxing.b.a_2 integrator = new jim.h.common.android.lib.zxing.b.a_2();
            integrator.d = true;
            jim.h.common.android.lib.zxing.c.a_2.a(activity, integrator);
        } else {
            // Permission is tested first, so a device lacking both a camera and the permission is
            // asked for permission and is told about the camera only on a later tap.
            if (!activity.permissionGranted) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    Toast.makeText(activity, activity.getString(R.string.permission_camera_rationale), Toast.LENGTH_SHORT).show();
                }
                // Request camera permission
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA,}, 63);
            } else if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Toast.makeText(activity, activity.getString(R.string.no_rear_camera), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
