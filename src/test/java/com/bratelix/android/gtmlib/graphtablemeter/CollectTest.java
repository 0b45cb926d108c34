/*
 * Runs GtmBaseActivity under Robolectric against a shadow SensorManager holding one accelerometer,
 * with DataWorldService bound through a LocalBinder. Each test clears DataWorld and opens the
 * activity on the built-in-sensors source. It then pushes accelerometer events and checks
 * collecting state, recorded columns, meter text, drawn pixels or Keep rows. Sensor events and
 * posted work only take effect while the main looper runs, so every step is followed by idle or
 * idleFor.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratelix.android.gtmlib.dataworld.AccelerometerSource;
import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.gtmlib.dataworld.ProbeMode;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

/** Collect on the built-in sensors: Collect starts sampling the accelerometer, Stop ends it. */
@RunWith(AppTestRunner.class)
public class CollectTest {
    /**
     * Set by openBuiltInSensors and used by reading, so each test must open the activity before
     * sending readings.
     */
    private ShadowSensorManager shadowSensors;
    private Sensor accelerometer;

    /**
     * The accelerometer is registered before the activity starts, so it is present when the
     * activity looks for sensors.
     */
    private GtmBaseActivity openBuiltInSensors() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowSensors = shadowOf(sensors);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowSensors.addSensor(accelerometer);
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        // Makes a bindService call for DataWorldService resolve to the service instance set up
        // above, through the LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        Intent intent = new Intent(app, GtmBaseActivity.class)
                .putExtra("selectedDataSource", new Sensor2(app, SensorType.BUILT_IN_SENSORS));
        // setup() drives the activity through create, start and resume before it is returned.
        GtmBaseActivity activity = Robolectric.buildActivity(GtmBaseActivity.class, intent).setup().get();
        // Runs tasks posted during startup so the activity is settled before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends one event with x as given, y 0 and z 9.8. It then advances the main looper clock by
     * waitMillis, so readings are spaced in time.
     */
    private void reading(float x, long waitMillis) {
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0f, 9.8f}).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
    }

    @Test
    public void collectRecordsBuiltInSensorReadingsUntilStop() {
        DataWorld.clearAll();
        GtmBaseActivity activity = openBuiltInSensors();

        activity.getActionBar().getCustomView().findViewById(R.id.collect_button_group).performClick();
        assertTrue(activity.isCollecting());
        // Ten readings 100 ms apart span one second. The check below asks for at least 5 x values
        // rather than 10, so it does not require every event to become a row.
        for (int i = 0; i < 10; i++) {
            reading(i, 100);
        }
        activity.getActionBar().getCustomView().findViewById(R.id.stop_collection_button_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isCollecting());
        assertTrue(DataWorld.getColumn(AccelerometerSource.xColumnId).getValidSize() >= 5);
    }

    /** Stop resets the axes to the source's bounds; the traces are then drawn at that scale. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterStopTheTracesAreDrawnAtTheNewScale() {
        DataWorld.clearAll();
        GtmBaseActivity activity = openBuiltInSensors();
        View window = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view and reused, so it holds the last frame drawn.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        activity.getActionBar().getCustomView().findViewById(R.id.collect_button_group).performClick();
        // Twenty readings of (-4, 0.5, 8.5) one second apart, with a frame drawn after each.
        for (int i = 0; i < 20; i++) {
            shadowSensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {-4f, 0.5f, 8.5f}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            window.draw(new Canvas(bitmap));
        }
        activity.getActionBar().getCustomView().findViewById(R.id.stop_collection_button_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pixels read below come from the last of these frames, drawn after Stop has been
        // processed.
        for (int i = 0; i < 3; i++) {
            window.draw(new Canvas(bitmap));
        }

        // Z (8.5) is drawn on its row of the new y axis (-20..20), left of the live readout's box.
        GraphView graph = activity.getCurrentExecutive().getGraph(0);
        int[] at = new int[2];
        graph.getLocationInWindow(at);
        // x lies half the decoration padding in from the graph's left edge in window coordinates.
        // y is where worldToScreen (first argument false) places the value 8.5.
        int x = at[0] + graph.decorationPadding / 2;
        int y = at[1] + (int) graph.worldToScreen(false, 8.5);
        int z = DataWorld.getColumn(AccelerometerSource.zColumnId).getColor();
        // Looks at seven pixels, y−3 to y+3. One pixel whose summed RGB difference from Z's colour
        // is under 8 counts as drawn; for example, a difference of 2+2+3 = 7 passes.
        boolean drawn = false;
        for (int dy = -3; dy <= 3; dy++) {
            int pixel = bitmap.getPixel(x, y + dy);
            drawn |= Math.abs(Color.red(pixel) - Color.red(z)) + Math.abs(Color.green(pixel) - Color.green(z))
                    + Math.abs(Color.blue(pixel) - Color.blue(z)) < 8;
        }
        assertTrue("Z trace at " + x + "," + y, drawn);
    }

    /** The meters follow each live reading while not collecting. */
    @Test
    public void metersFollowLiveReadings() {
        DataWorld.clearAll();
        GtmBaseActivity activity = openBuiltInSensors();
        // Digital meters are shown while not collecting, so readings update the meters without
        // recording rows.
        activity.setViewState(DisplayMode.METER_DIGITAL, false, true);
        // Two readings 600 ms apart. The x meter must show the second value, formatted as "0.25".
        for (float x : new float[] {-4f, 0.25f}) {
            reading(x, 600);
        }

        ViewGroup meters = activity.findViewById(R.id.top_horizontal_layout);
        TextView xValue = meters.getChildAt(0).findViewById(R.id.value);
        assertEquals("0.25", xValue.getText().toString());
    }

    /** Events with entries: each Keep records the reading current at that moment, after the rows kept. */
    @Test
    public void keepRecordsTheCurrentReadingWithItsEntry() {
        DataWorld.clearAll();
        // Both modes are set before the activity opens, so it starts in event mode with entries.
        DataWorld.setDataMode(CollectionMode.MODE_EVENT);
        DataWorld.setUnitMode(ProbeMode.MODE_EWE);
        GtmBaseActivity activity = openBuiltInSensors();
        // This reading arrives before Collect and is never kept, so the rows below hold only 2 and
        // 4.
        reading(1f, 600);
        activity.getActionBar().getCustomView().findViewById(R.id.collect_button_group).performClick();

        for (float x : new float[] {2f, 4f}) {
            reading(x, 600);
            activity.selectLiveColumn();   // what the Keep button's idle handler runs
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog keep = (AlertDialog) ShadowDialog.getLatestDialog();
            ViewGroup cells = keep.findViewById(ViewIds.keep_value_cells);
            ((EditText) cells.getChildAt(1)).setText(String.valueOf(5 * x));
            keep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        DataColumn2 x = DataWorld.getColumn(AccelerometerSource.xColumnId);
        // Two Keeps give two rows in the x column, each holding the reading current when Keep ran.
        assertEquals(2, x.getValidSize());
        assertEquals(2.0, x.getNumericValueAt(0), 1e-6);
        assertEquals(4.0, x.getNumericValueAt(1), 1e-6);
    }
}
