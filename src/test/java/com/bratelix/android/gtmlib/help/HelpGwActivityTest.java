/*
 * Exercises the wireless troubleshooting screen against Robolectric's Wi-Fi manager and a real
 * DataWorldService created by Robolectric. Wi-Fi is switched on and the service registered for
 * binding before HelpGwActivity opens, so the screen starts with its line offering to turn Wi-Fi
 * off. One click must turn Wi-Fi off and swap the label to the turn-on text.
 */
package com.bratelix.android.gtmlib.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class HelpGwActivityTest {

    /** Wireless troubleshooting: tapping the Wi-Fi line turns Wi-Fi off and offers to turn it on. */
    @Test
    public void theWifiLineTurnsWifiOff() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        // Any bindService call for this component now receives a LocalBinder around the service
        // created above, so the activity and the test share one instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DataWorldService.class),
                new LocalBinder(service));
        HelpGwActivity activity = Robolectric.buildActivity(HelpGwActivity.class).setup().get();
        TextView line = (TextView) activity.findViewById(ViewIds.gw_turn_off_wifi);
        assertEquals(activity.getString(StringResources.turn_off_wifi), line.getText().toString());

        line.performClick();

        assertFalse(wifi.isWifiEnabled());
        assertEquals(activity.getString(StringResources.turn_on_wifi), line.getText().toString());
    }
}
