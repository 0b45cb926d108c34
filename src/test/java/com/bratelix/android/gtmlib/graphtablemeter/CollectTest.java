package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratelix.android.gtmlib.dataworld.AccelerometerSource;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Collect on the built-in sensors: Collect starts sampling the accelerometer, Stop ends it. */
@RunWith(AppTestRunner.class)
public class CollectTest {
    @Test
    public void collectRecordsBuiltInSensorReadingsUntilStop() {
        GtmBaseActivity activity = openBuiltInSensors();

        activity.getActionBar().getCustomView().findViewById(R.id.collect_button_group).performClick();
        assertTrue(activity.isCollecting());
        for (int i = 0; i < 10; i++) {
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {i, 0f, 9.8f}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        activity.getActionBar().getCustomView().findViewById(R.id.stop_collection_button_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isCollecting());
        assertTrue(DataWorld.getColumn(AccelerometerSource.xColumnId).getValidSize() >= 5);
    }

    /** The meters follow each live reading while not collecting. */
    @Test
    public void metersFollowLiveReadings() {
        GtmBaseActivity activity = openBuiltInSensors();
        activity.setViewState(DisplayMode.METER_DIGITAL, false, true);
        for (float x : new float[] {-4f, 0.25f}) {
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0.5f, 8.5f}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }

        ViewGroup meters = activity.findViewById(R.id.top_horizontal_layout);
        TextView xValue = meters.getChildAt(0).findViewById(R.id.value);
        assertEquals("0.25", xValue.getText().toString());
    }

    private ShadowSensorManager shadowSensors;
    private Sensor accelerometer;

    private GtmBaseActivity openBuiltInSensors() {
        Application app = RuntimeEnvironment.getApplication();
        DataWorld.clearAll();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowSensors = shadowOf(sensors);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        Intent intent = new Intent(app, GtmBaseActivity.class)
                .putExtra("selectedDataSource", new Sensor2(app, SensorType.BUILT_IN_SENSORS));
        GtmBaseActivity activity = Robolectric.buildActivity(GtmBaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
