/*
 * Lets the user reach a networked data source by typing an address or by scanning a QR code with
 * the camera. The connect button starts disabled and is handed, with the text field, to a text
 * watcher. A scan result comes back through onActivityResult and goes to a HostResolveTask.
 * connectToService builds a connected-science Sensor2 under a unique experiment name, opens
 * GtmBaseActivity with it and finishes.
 */
package com.bratelix.android.graphicalanalysis;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorUtils;

public class SpecifySourceActivity extends DialogHostActivity {
    /**
     * Starts true and is overwritten by each permission result.
     */
    boolean permissionGranted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.specify_source_activity);

        final Button connectButton = (Button) findViewById(R.id.connect_btn);
        connectButton.setEnabled(false);
        EditText textInput = (EditText) findViewById(R.id.uri_input);
        textInput.addTextChangedListener(new UriTextWatcher(this, connectButton, textInput));

        connectButton.setOnClickListener(new IpAddressConnectClickListener(this, textInput));

        Button scanQRButton = (Button) findViewById(R.id.qr_scan_btn);

        scanQRButton.setOnClickListener(new CameraScanClickListener(this, textInput));
    } // end onCreate

    /**
     * The collection name comes from SensorUtils.uniqueFileName seeded with the localized word for
     * experiment. The new source goes to GtmBaseActivity under "selectedDataSource", and this
     * screen finishes so Back skips it.
     */
    public void connectToService(NsdServiceInfo service) {
        String title = getString(R.string.the_word_experiment);
        String collection = SensorUtils.uniqueFileName(this, title);
        Sensor2 source =
                new Sensor2(this, service, SensorType.CONNECTED_SCIENCE, collection);
        Intent intent = new Intent(this, GtmBaseActivity.class);
        intent.putExtra("selectedDataSource", source);

        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, only the one request code below is handled, and
        // a missing result or address starts nothing.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 195543262:
                    jim.h.common.android.lib.zxing.c.b result =
                            jim.h.common.android.lib.zxing.c.a_2.a(requestCode, resultCode, data);
                    if (result != null) {
                        String ipAddress = result.a();
                        if (ipAddress != null) {
                            new HostResolveTask(this, ipAddress).execute(new Void[0]);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super, so the slide animations apply to the transition that closes this
        // screen.
        overridePendingTransition(R.animator.slide_in_left, R.animator.slide_out_right);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is not checked, so any permission result lands here. A grant goes on to
        // the integrator set-up below; a denial shows the camera rationale as a long toast.
        permissionGranted =
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            jim.h.common.android.lib.zxing.b.a_2 integrator = new jim.h.common.android.lib.zxing.b.a_2();
            integrator.d = true;
            jim.h.common.android.lib.zxing.c.a_2.a(this, integrator);
        } else {
            Toast.makeText(this,
                    getString(R.string.permission_camera_rationale),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

}
