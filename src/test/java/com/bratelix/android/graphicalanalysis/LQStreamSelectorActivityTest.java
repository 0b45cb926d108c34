package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class LQStreamSelectorActivityTest {

    private static BluetoothDevice named(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Discovery lists only streaming interfaces; the one tapped opens the graph screen once
     * discovery has stopped.
     */
    @Test
    public void aFoundStreamIsListedAndOpensAfterDiscoveryStops() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        LQStreamSelectorActivity activity = Robolectric.buildActivity(LQStreamSelectorActivity.class).setup().get();

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                named(adapter, "00:11:22:33:44:55", "LabQuest Stream 7")));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                named(adapter, "00:11:22:33:44:66", "Headphones")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.gw_source_list_layout);
        assertEquals(1, list.getChildCount());
        TextView title = (TextView) list.findViewById(R.id.ble_src_title);
        assertEquals("LabQuest Stream 7", title.getText().toString());

        title.performClick();
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent gtm = shadowOf(activity).getNextStartedActivity();
        assertEquals(GtmBaseActivity.class.getName(), gtm.getComponent().getClassName());
        gtm.setExtrasClassLoader(Sensor2.class.getClassLoader());
        Sensor2 source = gtm.getParcelableExtra("selectedDataSource");
        assertTrue(source.isLabQuestPending());
        assertEquals("00:11:22:33:44:55", source.getDevice().getAddress());
        assertTrue(activity.isFinishing());
    }
}
