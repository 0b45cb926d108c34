/*
 * Runs DiscoveryTask's background and post-execute steps directly on the test thread, with the
 * shadow Wi-Fi reporting 127.0.0.1. It then announces a service on the JmDNS the task built and
 * waits for the local broadcast that carries the service name. The JmDNS instance is real and
 * works over loopback, so the test waits in real time and closes it in finally.
 */
package com.bratelix.android.gtmlib.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@RunWith(AppTestRunner.class)
public class DiscoveryTaskTest {
    public static class Host extends DialogHostActivity {
    }

    /**
     * With Wi-Fi on the loopback address, DiscoveryTask builds a JmDNS there and hands it to the
     * discovery, whose listener then reports a service announced on it as found, by name.
     */
    @Test
    public void jmdnsOnTheWifiAddressReportsAServiceFound() throws Exception {
        // The host is built but never created; it serves only as the context for system services
        // and the local broadcast manager.
        Host host = Robolectric.buildActivity(Host.class).get();
        WifiManager wifi = (WifiManager) host.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Wi-Fi reports the loopback address, so the JmDNS that the task builds is bound where the
        // test can both announce and hear a service.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        shadowOf(wifi).setConnectionInfo(info);

        final List<String> found = new ArrayList<String>();
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The found broadcast carries the service's name in the arg_ip_addr extra, and
                // that value is what gets collected.
                found.add(intent.getStringExtra("arg_ip_addr"));
            }
        }, new IntentFilter("com.bratelix.android.multicast_service_found"));

        JmdnsDiscovery discovery = new JmdnsDiscovery(host);
        DiscoveryTask task = new DiscoveryTask(host, discovery, false);
        // Calling doInBackground and then onPostExecute directly keeps both steps on the test
        // thread, in order, with no executor involved.
        DiscoveryResult result = task.doInBackground();
        assertNotNull(result);
        JmDNS jmdns = (JmDNS) result.service;
        assertNotNull(jmdns);
        try {
            assertTrue(jmdns.getInetAddress().isLoopbackAddress());
            task.onPostExecute(result);
            // After onPostExecute, the discovery must report that it has started.
            assertTrue(discovery.started);

            // Announces a service named probe on port 8123 under the discovery's service type. The
            // listener's report is delivered through the main looper, which the loop below idles.
            jmdns.registerService(ServiceInfo.create(ServiceDiscovery.serviceType, "probe", 8123, "x"));
            // Waits up to 20 s of real time, sleeping 100 ms between looper idles, because
            // announcing and resolving happen on JmDNS's own threads.
            long end = System.currentTimeMillis() + 20000;
            while (found.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Mapping an empty list to null turns a timeout into a plain assertion failure instead
            // of an IndexOutOfBoundsException.
            assertEquals("probe", found.isEmpty() ? null : found.get(0));
        } finally {
            // Closing in finally releases the JmDNS sockets and threads even when an assertion
            // fails.
            jmdns.close();
        }
    }
}
