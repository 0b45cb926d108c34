/*
 * Tests CssSourceSelectorActivity's response to local broadcasts about multicast services being
 * found and lost. A Wi-Fi connection with a loopback address is set before the activity is built.
 * Three found broadcasts, one of them a repeat, then one lost broadcast are sent, and the rows of
 * the source list are checked after each batch.
 */
package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratelix.android.sensor.DiscoveryType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(AppTestRunner.class)
public class CssSourceSelectorActivityTest {

    /**
     * Reads the source_title text of the i-th row; the cast fails if that row has no such
     * TextView.
     */
    private static String titleAt(ViewGroup list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.source_title)).getText().toString();
    }

    /** Shares found on the network are listed once each, in order, and dropped when lost. */
    @Test
    public void foundSharesAreListedOnceAndLostOnesDropped() throws Exception {
        // The Wi-Fi shadow must carry its address before buildActivity, since the activity is
        // created during setup().
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        CssSourceSelectorActivity activity = Robolectric.buildActivity(CssSourceSelectorActivity.class).setup().get();
        // LocalBroadcastManager delivers through a handler on the main looper, so receivers run
        // only when the looper is idled.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        for (String ip : new String[]{"127.0.0.5", "127.0.0.20", "127.0.0.5"}) {
            broadcasts.sendBroadcast(new Intent("com.bratelix.android.multicast_service_found")
                    .putExtra("multicast_listener_type", DiscoveryType.TYPE_JMDNS.toString())
                    .putExtra("arg_ip_addr", ip));
        }
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.source_list_layout);
        assertEquals(2, list.getChildCount());
        assertEquals("127.0.0.20", titleAt(list, 0));
        assertEquals("127.0.0.5", titleAt(list, 1));

        // The lost broadcast carries only the IP address, with no listener type.
        broadcasts.sendBroadcast(new Intent("com.bratelix.android.multicast_service_lost")
                .putExtra("arg_ip_addr", "127.0.0.20"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals("127.0.0.5", titleAt(list, 0));
    }
}
