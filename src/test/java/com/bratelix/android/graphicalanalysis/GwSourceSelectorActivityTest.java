package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorConstants;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class GwSourceSelectorActivityTest {

    /**
     * A pH electrode heard advertising is listed with its reading after the next scan tick;
     * tapping it opens the graph screen on that device in pH mode.
     */
    @Test
    public void anAdvertisedPhSensorIsListedAndOpens() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        GwSourceSelectorActivity activity = Robolectric.buildActivity(GwSourceSelectorActivity.class).setup().get();

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("GW pH 042");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("gwt_device_discovered")
                .putExtra("ble_device", device)
                .putExtra("go_wireless_device_type", SensorConstants.PH_MODE_LABEL)
                .putExtra("gwt_advert_temp", 7.0f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

        TextView title = (TextView) activity.findViewById(R.id.ble_src_title);
        assertEquals("GW pH 042", title.getText().toString());
        assertEquals("pH 7.00", ((TextView) activity.findViewById(R.id.ble_src_row_detail)).getText().toString());

        title.performClick();
        Intent gtm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GtmBaseActivity.class.getName(), gtm.getComponent().getClassName());
        gtm.setExtrasClassLoader(Sensor2.class.getClassLoader());
        Sensor2 source = gtm.getParcelableExtra("selectedDataSource");
        assertTrue(source.isGweaPh());
        assertEquals("00:11:22:AA:BB:CC", source.getDevice().getAddress());
        assertTrue(activity.isFinishing());
    }
}
