package com.bratelix.android.gtmlib.graphtablemeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;
import android.view.ViewGroup;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class GtmShellDebugTmpTest {
    @Test
    public void dbg() {
        Application app = RuntimeEnvironment.getApplication();
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        Intent intent = new Intent(app, GtmBaseActivity.class).putExtra("selectedDataSource", new Sensor2(app, SensorType.BUILT_IN_SENSORS));
        org.robolectric.android.controller.ActivityController<GtmBaseActivity> ctl = Robolectric.buildActivity(GtmBaseActivity.class, intent);
        ctl.create();
        TabHost h0 = ctl.get().getTableExecutive().container.findViewById(ViewIds.y_axis_drawer_tabhost);
        System.out.println("DBG after create tabs=" + h0.getTabWidget().getTabCount() + " graphtabs=" + ((TabHost) ctl.get().getGraphExecutive().container.findViewById(ViewIds.y_axis_drawer_tabhost)).getTabWidget().getTabCount());
        ctl.start().postCreate(null).resume().visible();
        GtmBaseActivity a = ctl.get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup c = a.findViewById(ViewIds.main_table_layout);
        TabHost h = c.findViewById(ViewIds.y_axis_drawer_tabhost);
        System.out.println("DBG host=" + h + " tabs=" + (h == null ? -1 : h.getTabWidget().getTabCount()) + " widgetChildren=" + (h == null ? -1 : h.getTabWidget().getChildCount()) + " tablecontainer=" + a.getTableExecutive().container);
        TabHost h2 = a.getTableExecutive().container.findViewById(ViewIds.y_axis_drawer_tabhost);
        System.out.println("DBG h2=" + h2 + " same=" + (h == h2));
    }
}
