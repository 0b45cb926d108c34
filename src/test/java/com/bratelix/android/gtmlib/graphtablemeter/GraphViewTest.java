package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The graph's bounds live in its two axes and map world values onto the plot, y growing upwards.
 */
@RunWith(AppTestRunner.class)
public class GraphViewTest {
    private static <T extends View> T add(FrameLayout parent, T view, int id) {
        view.setId(id);
        parent.addView(view);
        return view;
    }

    @Test
    public void boundsMapOntoThePlotAndAZeroSpanIsWidened() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout host = new FrameLayout(context);
        GraphView graph = add(host, new GraphView(context), ViewIds.graph);
        add(host, new AxisView(context), ViewIds.x_axis);
        add(host, new AxisView(context), ViewIds.y_axis);
        add(host, new TextView(context), ViewIds.x_axis_label);
        add(host, new VerticalTextView(context), ViewIds.y_axis_label);
        graph.bindViews(host);

        graph.setRange(5, 5, -1, 1);
        assertEquals(5 - GraphUtils.minimumRange / 2, graph.getXAxis().getRangeMin(), 1e-12);
        assertEquals(5 + GraphUtils.minimumRange / 2, graph.getXAxis().getRangeMax(), 1e-12);
        // the saved settings hold the same bounds
        assertEquals(1, graph.getPersistent().yAxis.max, 0);

        graph.setRange(0, 10, -1, 1);
        graph.getBkRect().set(0, 0, 200, 100);
        assertEquals(100, graph.worldToScreen(true, 5), 1e-3);
        assertEquals(0, graph.worldToScreen(false, 1), 1e-3);
        assertEquals(100, graph.worldToScreen(false, -1), 1e-3);
        assertEquals(7.5, graph.screenToWorld(true, 150), 1e-6);
        assertEquals(0.5, graph.screenToWorld(false, 25), 1e-6);

        // Spreading two fingers from x 50 and 150 to the plot's edges zooms in on 2.5..7.5.
        graph.getXAxis().pinch(new ArrayList<>(Arrays.asList(50f, 150f)),
                new ArrayList<>(Arrays.asList(0f, 200f)));
        assertEquals(2.5, graph.getXAxis().getRangeMin(), 1e-6);
        assertEquals(7.5, graph.getXAxis().getRangeMax(), 1e-6);
        // The same on y (screen y grows downwards): fingers at 25 and 75 move to 0 and 100.
        graph.getYAxis().pinch(new ArrayList<>(Arrays.asList(25f, 75f)),
                new ArrayList<>(Arrays.asList(0f, 100f)));
        assertEquals(-0.5, graph.getYAxis().getRangeMin(), 1e-6);
        assertEquals(0.5, graph.getYAxis().getRangeMax(), 1e-6);
    }

    /** Manual entry: a tap on the graph sets an examine cursor; tapping its value label opens its note. */
    @Test
    public void tappingAnExamineLabelOpensItsNote() {
        GtmBaseActivity activity = TableViewTest.openManualEntry();
        TableView table = activity.findViewById(ViewIds.table);
        for (int row = 0; row < 5; row++) {
            table.setCellValue(0, row, String.valueOf(2 * row), false);
            table.setCellValue(1, row, String.valueOf(row), false);
        }
        GraphView graph = activity.getGraphExecutive().getGraph(0);
        graph.setRange(-1, 9, -1, 5);
        Canvas canvas = new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888));
        graph.draw(canvas);

        tap(graph, graph.worldToScreen(true, 4), graph.worldToScreen(false, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // No frame loop runs here, so the graph is drawn a few times before its helpers show.
        for (int i = 0; i < 3; i++) {
            graph.draw(canvas);
        }
        tap(graph, graph.worldToScreen(true, 4) - graph.decorationPadding - 4, graph.worldToScreen(false, 2));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getOpenDialog() instanceof CurveFitDialog);
    }

    private static void tap(View view, float x, float y) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }
}
