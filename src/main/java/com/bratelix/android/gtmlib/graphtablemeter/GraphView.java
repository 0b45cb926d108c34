/*
 * Draws data columns as line or point traces over a grid in a custom Android view, and handles
 * touch gestures for zooming, panning, making selections and sketching predictions. Axis ranges
 * live in two AxisView objects that bindViews attaches, and most methods depend on them. For each
 * y column, updatePath turns world values into a PointSeries of screen points, which is kept in
 * tracePaths under the column's unique id. drawTraces paints those paths into an off-screen cache
 * bitmap, and onDraw copies that bitmap to the view, either as is or scaled through a matrix while
 * a pinch is active or the view is paused. Columns with more than 10000 valid values get their
 * paths built by a background CreatePathTask, which hands them back through putPath; tracePaths,
 * pendingTraceIds and loadingTraceIds together record how far each trace has got.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.StyleableResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.sensor.SensorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GraphView extends MeterView {

    /**
     * Pixel sizes used when the view is built from code. When an AttributeSet is given, init
     * overwrites them with styled dimensions, whose fallbacks differ: 10 for the text sizes, 5 for
     * tickLineWidth.
     */
    public int liveReadoutTextSize  = 12;
    public int flagTextSize = 12;
    public int flagHitExpansion = 15;
    public int textBlockTextSize = 12;

    public int tickLineWidth = 1;
    /**
     * Set to the full view size (0, 0, width, height) at the start of each onDraw. Every
     * world/screen conversion, grid line and touch bounds check uses it, so before the first draw
     * these conversions map onto an empty rectangle.
     */
    private final Rect bkRect = new Rect();

    /**
     * Opaque background fill for bkRect, painted by drawBackground before anything else.
     */
    private final Paint whitePaint = new Paint();
    /**
     * Uses the CLEAR transfer mode, so a rect drawn with it sets the cache bitmap's pixels to
     * transparent instead of painting a colour.
     */
    private final Paint clearPaint = new Paint();

    /**
     * Stroke used for the x = 0 and y = 0 lines. They are drawn after the tick lines, so they show
     * on top of any tick that falls at zero.
     */
    private final Paint originPaint = new Paint();

    private final Paint tickPaint = new Paint();

    /**
     * Shared by all traces: drawTraces resets its colour and stroke width for each column before
     * drawing it.
     */
    private final Paint tracePaint = new Paint();

    /**
     * Stays false until onDraw's first pass with settled axes. That pass only sets it and forces a
     * cache rebuild, and later passes do the real drawing.
     */
    public boolean autoscaleOnRelease;
    /**
     * True between getOrCreatePrediction and exitPredictionMode. While it is set, helpers get no
     * touches, tap handling is skipped, and one-finger drags append points to the prediction
     * columns.
     */
    private boolean predicting;
    /**
     * Held apart from View's own clickable state. onTouchEvent returns it, so false makes the view
     * ignore all touches and report them as unhandled.
     */
    private boolean clickable = true;
    private boolean drawAxes = true;
    /**
     * When true, every path clear or incremental update calls autoscale(false, false), so the axes
     * follow the data.
     */
    private boolean alwaysAutoscale;

    /**
     * A random id made for each instance; the shown code uses it only in a log message.
     */
    String instanceId = UUID.randomUUID().toString();

    public GraphView(Context context) {
        super(context);
        init(context, null);
    }

    public GraphView(Context context, AttributeSet set) {
        super(context, set);
        init(context, set);
    }

    public GraphView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init(context, set);
    }

    /**
     * Sizes the series from the y column's valid count, then fills it from row 0, so a fresh path
     * needs no earlier point.
     */
    public static PointSeries createPath(DataColumn2 xColumn, DataColumn2 yColumn, XAxisMode xMode, RectF bounds, Rect pathMask, int pointSize) {
        PointSeries path = new PointSeries(pointSize, yColumn.getValidSize());
        updatePath(path, xColumn, yColumn, xMode, 0, bounds, pathMask);
        return path;
    }
    /**
     * Rebuilds the legend and x label from the current columns, then asks for a redraw.
     */
    public void refresh3() {
        updateLegend();
        updateXLabel();
        invalidate();
    }

    /**
     * Maps a view pixel back to an axis value using the current axis range and bkRect. For y it
     * passes top then bottom, which is the opposite order to worldToScreen.
     */
    public double screenToWorld(boolean isXAxis, float screen) {
        if (isXAxis) {
            return GraphUtils.toWorld(true, screen, xAxis.getRangeMin(), xAxis.getRangeMax(), bkRect.left, bkRect.right);
        } else {
            return GraphUtils.toWorld(false, screen, yAxis.getRangeMin(), yAxis.getRangeMax(), bkRect.top, bkRect.bottom);
        }
    }

    public float worldToScreen(boolean isXAxis, double world) {
        if (isXAxis) {
            return GraphUtils.toScreen(world, xAxis.getRangeMin(), xAxis.getRangeMax(), bkRect.left, bkRect.right);
        } else {
            // Screen y grows downwards, so the y axis maps onto bottom..top
            return GraphUtils.toScreen(world, yAxis.getRangeMin(), yAxis.getRangeMax(), bkRect.bottom, bkRect.top);
        }
    }

    /**
     * Reads the tick positions that the axis views computed. A line is drawn only when its
     * truncated pixel falls inside bkRect, so ticks outside the visible range are dropped.
     */
    private void drawGridLines(Canvas canvas) {
        for (Double tick : (ArrayList<Double>) yAxis.ticks.majorTicks) {
            int screenY = (int) worldToScreen(false, tick.doubleValue());
            if (screenY >= bkRect.top && screenY <= bkRect.bottom) {
                canvas.drawLine(bkRect.left, screenY, bkRect.right, screenY, tickPaint);
            }
        }

        for (Double tick : (ArrayList<Double>) xAxis.ticks.majorTicks) {
            int screenX = (int) worldToScreen(true, tick.doubleValue());
            if (screenX >= bkRect.left && screenX <= bkRect.right) {
                canvas.drawLine(screenX, bkRect.top, screenX, bkRect.bottom, tickPaint);
            }
        }

        // The origin lines are drawn only when zero lies inside the visible range on that axis.
        int origin_y_pt = (int) worldToScreen(false, 0d);
        if (origin_y_pt >= bkRect.top && origin_y_pt <= bkRect.bottom) {
            canvas.drawLine(bkRect.left, origin_y_pt, bkRect.right, origin_y_pt, originPaint);
        }

        int origin_x_pt = (int) worldToScreen(true, 0d);
        if (origin_x_pt >= bkRect.left && origin_x_pt <= bkRect.right) {
            canvas.drawLine(origin_x_pt, bkRect.top, origin_x_pt, bkRect.bottom, originPaint);
        }
    }

    /**
     * Paint order: helper bodies, then live readouts, then helper highlights, so highlights show
     * above the readouts.
     */
    private void drawHelpers(Canvas canvas, DataColumn2 xColumn) {
        for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
            helper.draw(canvas, this);
        }
        // Readouts are shown only when a sensor is connected, nothing is replaying, and either no
        // collection is running or it runs in event mode outside the TABLE_GRAPH view.
        boolean showLiveReadouts =
                !((getGtmBaseActivity().isCollecting() && (!DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)
                        || getGtmBaseActivity().getViewState().equals(DisplayMode.TABLE_GRAPH)))
                        || !getGtmBaseActivity().isSensorConnected() || getGtmBaseActivity().isReplaying());

        // The TABLE_GRAPH view never shows live readouts, even in event mode.
        showLiveReadouts &= !getGtmBaseActivity().getViewState().equals(DisplayMode.TABLE_GRAPH);
        if (showLiveReadouts) {
            // Passed to drawLiveReadout, which uses it to hide readouts for columns created well
            // before the current collection time.
            Long regressionStartTime = getGtmBaseActivity().getCollectionTime();
            // Draw live data readouts
            ArrayList<DataColumn2> columns = getTraceColumns();
            for (DataColumn2 yColumn : columns) {
                drawLiveReadout(canvas, regressionStartTime, yColumn);
            }
        }

        for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
            helper.drawHighlight(canvas, this);
        }

        // The last helper in the list is the selected one, because selectHelper moves it to the
        // end. Its cursor values, formatted with the x column, become the hint view's content
        // description. Any other helper type gets an empty string.
        if (!settings.traces.isEmpty() && automatedTestHint != null) {
            GraphHelper selected = (GraphHelper) settings.traces.get(settings.traces.size() - 1);
            String description = "";
            if (selected instanceof GraphHelperExamine) {
                GraphHelperExamine flag = (GraphHelperExamine) selected;
                description = xColumn.formatValue(getContext(), flag.getCursor().computeValue(this));
            } else if (selected instanceof GraphHelperSelection) {
                GraphHelperSelection rangeHelper = (GraphHelperSelection)selected;
                String valueTemplate = xColumn.formatValue(getContext(), rangeHelper.getStartCursor().computeValue(this));
                description = valueTemplate + " " + xColumn.formatValue(getContext(), rangeHelper.getEndCursor().computeValue(this));
            }
            automatedTestHint.setContentDescription(description);
        }
    }

    /**
     * Draws a boxed label with units at the left edge, at the height of the column's live value.
     * Only columns in the active data set that have a live value get one.
     */
    private void drawLiveReadout(Canvas canvas, Long regressionStartTime, DataColumn2 yColumn) {
        String columnId = yColumn.getDataSetId();
        DataSet regressionDataSet = DataWorld.getActiveDataSet();

        if ((regressionDataSet != null) && columnId.equals(regressionDataSet.getId()) &&
                yColumn != null && yColumn.getLiveValue() != null) {

            // The readout shows if there is no collection time, or if the collection time is less
            // than the column's creation time plus 5000. For example, with creation 10000 a
            // collection time of 14000 shows it (14000 < 15000), and 16000 hides it.
            boolean recentEnough = regressionStartTime == null || regressionStartTime < yColumn.getCreationTime() + 5000L;
            if (recentEnough) {
                Resources res = getContext().getResources();
                // The box is anchored CenterLeft at decorationPadding pixels from the left, and
                // drawTextBox also gets getBkRect() as its frame.
                int readoutX = decorationPadding;
                int readoutY = (int) worldToScreen(false, yColumn.getLiveValue().doubleValue());
                String valueLabel = yColumn.formatWithUnits(getContext(), yColumn.getLiveValue());
                List list = new ArrayList();
                list.add(valueLabel);

                int bkColor = res.getColor(ColorResources.graph_bk);
                int bkBorder = res.getColor(ColorResources.graph_live_readout_border);

                List list1 = new ArrayList();
                list1.add(Integer.valueOf(liveReadoutTextSize));

                GraphUtils.drawTextBox(canvas, getContext(), list, readoutX, readoutY,
                        Anchor.CenterLeft, list1,
                        yColumn.getColor(), bkColor, bkBorder, 1, decorationPadding, getBkRect(), null);
            }
        }
    }

    /**
     * Pixel sizes, overwritten in init from styled attributes when present. traceLineWidth is the
     * stroke for normal traces.
     */
    public int decorationPadding=10;
    public int traceLineWidth=3;
    public int fitLineWidth=6;

    /**
     * Input is in onDraw's worldBounds layout (top holds y minimum, bottom holds y maximum).
     * Because screen y grows downward, in.top goes to out.bottom and in.bottom goes to out.top.
     */
    private void mapBounds(RectF in, RectF out) {
        out.left = worldToScreen(true, (double) in.left);
        out.bottom = worldToScreen(false, (double) in.top);
        out.right = worldToScreen(true, (double) in.right);
        out.top = worldToScreen(false, (double) in.bottom);
    }

    /**
     * Set while a two-finger pinch has changed the axes. While it is set, onDraw transforms the
     * cached bitmap instead of rebuilding paths at each step.
     */
    private boolean touchScaled;
    /**
     * Set once a move passes the drag threshold. On release it makes paths rebuild and stops the
     * touch counting as a tap.
     */
    private boolean touchMoved;


    public int getPointSize() { return pointSize; }
    /**
     * Point size in pixels, passed to every PointSeries that createPath builds.
     */
    public int pointSize=3;
    private int predictionLineWidth=6;

    private boolean drawHelpers = true;

    /**
     * Screen positions of up to two pointers: from the last down, or from the last pinch step.
     * Pinching compares these with the current positions, so each step scales only by the change
     * since the step before.
     */
    private ArrayList touchXs = new ArrayList();
    private ArrayList touchYs = new ArrayList();
    /**
     * World x of the previous single-pointer move. Shifting an already selected range uses the
     * difference from this value, not from the down point.
     */
    private double lastWorldX;
    /**
     * A selection made by the current drag. Its end follows the finger, and on release it gets
     * onRelease and is cleared.
     */
    private GraphHelperSelection dragRangeHelper;
    /**
     * An existing selection being dragged sideways. Cleared on every release.
     */
    private GraphHelperSelection selectedRangeHelper;

    private boolean touchActive;

    /**
     * Time of the first tap in the current sequence. A new sequence starts only when a down comes
     * more than 250 ms after it. Example: down at 1000 sets it and tapCount 1; a down at 1200
     * gives tapCount 2; release at 1230 is 230 < 250 with two taps, so handleTap runs. A second
     * down at 1300 would instead start over with tapCount 1.
     */
    private Long lastTapTime;
    int tapCount;
    /**
     * World x of the last single-tap release, recorded just before throttleTimer starts.
     */
    Double pressWorldX;

    /**
     * Handles a double tap. If the tap hits a selection whose range differs from the visible x
     * range, the x axis zooms to that selection; otherwise the graph autoscales and shows a toast.
     * Nothing happens while the user has scaled by hand during a collection.
     */
    private void handleTap(MotionEvent event) {
        if (getGtmBaseActivity().isManualScaled() &&
                getGtmBaseActivity().isCollecting()) {
            return;
        }

        boolean zoomingIn = false;
        // Helpers are searched from the end of the list, so the topmost selection under the tap
        // wins, and only that one is checked (break).
        if (!settings.traces.isEmpty()) {
            double worldX = screenToWorld(true, event.getX());
            for (int i = settings.traces.size() - 1; i >= 0; i--) {
                GraphHelper helper = (GraphHelper) settings.traces.get(i);
                if (helper instanceof GraphHelperSelection) {
                    GraphHelperSelection rangeHelper = (GraphHelperSelection) helper;
                    if (rangeHelper.isHitAt(worldX)) {
                        double leftWorldX = rangeHelper.startValue(this);
                        double rightWorldX = rangeHelper.endValue(this);

                        //If selected range IS the shown range, don't zoom.
                        if (leftWorldX != xAxis.getRangeMin() ||
                                rightWorldX != xAxis.getRangeMax())
                        {
                            xAxis.setRange(leftWorldX, rightWorldX);
                            zoomingIn = true;
                        }
                        break;
                    }
                }
            }
        }
        // Reached only when no zoom happened. Autoscale uses live mode while collecting, and true
        // asks autoscale to set the hint state if the range changes.
        if (!zoomingIn && (!getGtmBaseActivity().isManualScaled() || !getGtmBaseActivity().isCollecting())) {
            autoscale(getGtmBaseActivity().isCollecting(), true);
            showToast(getContext().getString(StringResources.autoscale));
        }
        // Paths are in screen coordinates for the old range, so they are dropped after any range
        // change here.
        clearAllPaths();
        invalidate();
    }

    /**
     * Returns the topmost selection whose min..max range contains worldX, or null when none does
     * or there are no helpers.
     */
    private GraphHelperSelection findRangeHelper(double worldX) {
        if (!settings.traces.isEmpty()) {
            for (int i = settings.traces.size() - 1; i >= 0; i--) {
                GraphHelper helper = (GraphHelper) settings.traces.get(i);
                if (helper instanceof GraphHelperSelection) {
                    GraphHelperSelection rangeHelper = (GraphHelperSelection) helper;
                    if (GraphUtils.isBetween(rangeHelper.getMinValue(), worldX, rangeHelper.getMaxValue())) {
                        return rangeHelper;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Appends screen points for rows idx onward to an existing path, so new data can extend a
     * trace without rebuilding it. Points are truncated to whole pixels. The y range is paired
     * with mask bottom..top, mirroring worldToScreen's flip. Only rows where both columns are
     * valid are used (the smaller of the two valid sizes).
     */
    public static void updatePath(PointSeries path, DataColumn2 xColumn, DataColumn2 yColumn, XAxisMode xMode, int idx, RectF worldBounds, Rect pathMask) {
        int prev_screen_x = 0, prev_screen_y = 0;
        boolean skipPoint = false;
        boolean firstPoint = true;
        // When continuing a path, row idx-1 is mapped first so the first new point connects to it.
        // If that row's x or y is null, firstPoint stays true and the new points start a separate
        // stroke with moveTo.
        if (idx > 0) {
            Double prevWorldX = xColumn.getNumericValueAt(idx - 1);
            if (xMode.equals(XAxisMode.X_MODE_ROWNUM)) {
                prevWorldX = (double) idx;
            }
            // The index is clamped to the last valid y row in case the y column holds fewer valid
            // values than idx.
            Double prev_world_y = yColumn.getNumericValueAt(Math.min(yColumn.getValidSize() - 1, idx - 1));
            if (prevWorldX != null && prev_world_y != null) {
                prev_screen_x = (int) GraphUtils.toScreen(prevWorldX.doubleValue(), worldBounds.left, worldBounds.right, pathMask.left, pathMask.right);
                prev_screen_y = (int) GraphUtils.toScreen(prev_world_y.doubleValue(), worldBounds.bottom, worldBounds.top, pathMask.bottom, pathMask.top);
                // If the previous point lies outside the mask, the next point inside it must start
                // a new stroke from there, which the skipPoint branch below does.
                if (prev_screen_x < pathMask.left || prev_screen_x > pathMask.right || prev_screen_y < pathMask.top || prev_screen_y > pathMask.bottom) {
                    skipPoint = true;
                }
                firstPoint = false;
            }
        }
        int numTracePts = Math.min(xColumn.getValidSize(), yColumn.getValidSize());
        LogSettings.log(LogCategory.GraphViewDrawing, null, "updating path old size " + idx + " num points " + numTracePts);
        // idx is the loop counter, so the caller's value is only the starting row.
        for (; idx < numTracePts; idx++) {
            Double xWorldValue = xColumn.getNumericValueAt(idx);
            if (xMode.equals(XAxisMode.X_MODE_ROWNUM)) {
                xWorldValue = idx + 1d;
            }
            Double yWorldValue = yColumn.getNumericValueAt(idx);
            // Rows with a null x or y are skipped without touching prev_screen_x/y, so the line
            // bridges the gap. A point on the same whole pixel as the previous one adds nothing.
            if (xWorldValue != null && yWorldValue != null) {
                int screen_x = (int) GraphUtils.toScreen(xWorldValue.doubleValue(), worldBounds.left, worldBounds.right, pathMask.left, pathMask.right);
                int screen_y = (int) GraphUtils.toScreen(yWorldValue.doubleValue(), worldBounds.bottom, worldBounds.top, pathMask.bottom, pathMask.top);
                LogSettings.log(LogCategory.GraphViewDrawing, null, "world x, y " + xWorldValue + ", " + yWorldValue + " x, y " + screen_x + " , " + screen_y);
                if (firstPoint) {
                    firstPoint = false;
                    path.moveTo(screen_x, screen_y);
                } else if (prev_screen_x == screen_x && prev_screen_y == screen_y) {
                    // Same screen point as before; nothing to add
                } else if (
                        (prev_screen_x < pathMask.left && screen_x < pathMask.left) ||
                                (prev_screen_x > pathMask.right && screen_x > pathMask.right) ||
                                (prev_screen_y < pathMask.top && screen_y < pathMask.top) ||
                                (prev_screen_y > pathMask.bottom && screen_y > pathMask.bottom)) {
                    // The line segment has no intersections with the allowed path mask area. We skip those
                    skipPoint = true;
                } else if (skipPoint){
                    // Done skipping (reached interior). Move to the starting point.
                    skipPoint = false;
                    // Re-entry example with mask left 0: prev x -20 and current x -5 are both left
                    // of the mask, so that segment is skipped. The next point at x 30 then hits
                    // this branch: moveTo(-5, y) and lineTo(30, y), so the segment that crosses
                    // the edge is still drawn.
                    path.moveTo(prev_screen_x, prev_screen_y);
                    //Then draw line
                    path.lineTo(screen_x, screen_y);
                } else {
                    path.lineTo(screen_x, screen_y);
                }
                // prev is updated for every valid row, including skipped ones, so each segment
                // test compares neighbouring valid rows.
                prev_screen_x = screen_x;
                prev_screen_y = screen_y;
            }
        }
    }

    /**
     * Builds a new list on each call from the y axis's column ids, leaving out ids that DataWorld
     * no longer resolves. It is empty before bindViews. Callers may change the list freely, as
     * addTraceColumn does.
     */
    public ArrayList<DataColumn2> getTraceColumns() {
        ArrayList<DataColumn2> columns = new ArrayList<DataColumn2>();
        if (yAxis != null) {
            List<String> yColumnIds = yAxis.getColumnIds();
            for (String yColumnId : yColumnIds) {
                DataColumn2 yColumn = DataWorld.getColumn(yColumnId);
                if (yColumn != null) {
                    columns.add(yColumn);
                }
            }
        }
        return columns;
    }

    /**
     * Reads styled pixel sizes, then configures the paints. The origin and tick strokes use
     * tickLineWidth as it stands at this point, so later changes to that field do not reach them.
     */
    private void init(Context context, AttributeSet set) {
        LogSettings.log(LogCategory.GraphView, null, "init");
        if (set != null) {
            TypedArray a = getContext().obtainStyledAttributes(set, StyleableResources.VST);

            // getDimensionPixelOffset truncates the dimension to whole pixels. The second argument
            // is the value used when the attribute is missing.
            decorationPadding = a.getDimensionPixelOffset(StyleableResources.VST_decorationPadding, 10);
            liveReadoutTextSize = a.getDimensionPixelOffset(StyleableResources.VST_liveReadoutTextSize, 10);
            traceLineWidth = a.getDimensionPixelOffset(StyleableResources.VST_traceLineWidth,3);
            predictionLineWidth = a.getDimensionPixelOffset(StyleableResources.VST_predictionLineWidth,6);
            fitLineWidth = a.getDimensionPixelOffset(StyleableResources.VST_fitLineWidth, 5);
            tickLineWidth = a.getDimensionPixelOffset(StyleableResources.VST_tickLineWidth, 5);
            pointSize = a.getDimensionPixelOffset(StyleableResources.VST_pointSize,4);
            flagTextSize = a.getDimensionPixelOffset(StyleableResources.VST_flagTextSize, 10);
            flagHitExpansion = a.getDimensionPixelOffset(StyleableResources.VST_flagHitExpansion, 15);
            textBlockTextSize = a.getDimensionPixelOffset(StyleableResources.VST_textBlockTextSize, 10);

            // The TypedArray has to be recycled after reading, as the Android API requires.
            a.recycle();
        }

        // Round joins and caps keep thick trace strokes from showing spikes at sharp turns.
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeJoin(Paint.Join.ROUND);
        tracePaint.setStrokeCap(Paint.Cap.ROUND);
        tracePaint.setAntiAlias(true);

        // fillPaint is declared further down but, as a field initializer, already exists here. It
        // is used to draw the cache bitmap.
        fillPaint.setStyle(Paint.Style.FILL);

        whitePaint.setColor(getContext().getResources().getColor(ColorResources.white));
        whitePaint.setStyle(Paint.Style.FILL);

        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        originPaint.setStrokeWidth(tickLineWidth);
        originPaint.setColor(getContext().getResources().getColor(ColorResources.graph_origin_line));
        originPaint.setStyle(Paint.Style.STROKE);

        tickPaint.setStrokeWidth(tickLineWidth);
        tickPaint.setColor(getContext().getResources().getColor(ColorResources.graph_tick_line));
        tickPaint.setStyle(Paint.Style.STROKE);

        // On a single-tap release the timer is started, and each new down stops it. If a second
        // tap follows within the window, the double tap is handled and the timer's callback never
        // runs.
        throttleTimer.setListener(new GraphRefreshCallback(this));
    }

    /**
     * Built with 250L and true; onTouchEvent starts and stops it.
     */
    private final RepeatingTimer throttleTimer = new RepeatingTimer(250L, true);


    /**
     * Persistent graph state: the helper list (traces, which holds GraphHelpers, not columns),
     * title, id, caption, draw style, x mode, autoscale mode and axis settings. List order
     * matters: the last helper is drawn on top, gets touches first and counts as selected.
     * setPersistent replaces the whole object.
     */
    GraphSettings settings = new GraphSettings();

    /**
     * Attached in bindViews. onDraw, onSizeChanged and many public methods use these without null
     * checks, so bindViews has to run before the view is laid out or drawn.
     */
    private AxisView xAxis;
    private AxisView yAxis;
    /**
     * Optional view that exists only for test tools. drawHelpers writes the selected helper's
     * values into its content description.
     */
    private View automatedTestHint;

    /**
     * Returns the formatted major tick values of the chosen axis.
     */
    public String getAxisLabel(boolean x) {
        return GraphUtils.formatTicks(x ? xAxis.ticks.majorTicks : yAxis.ticks.majorTicks);
    }

    /**
     * Fills the vertical y label. Columns with the same full label share one entry with a colour
     * swatch each. When no y column id resolves, a single black "add data" entry is shown instead.
     */
    private void updateLegend() {
        if (yAxis != null) {
            List<String> seriesIds = yAxis.getColumnIds();
            List<LabelSet> sets = new ArrayList();
            boolean hasData = false;
            for (String columnId : seriesIds) {
                DataColumn2 yColumn = DataWorld.getColumn(columnId);
                boolean hasDataInColumn = false;
                if (yColumn != null) {
                    hasDataInColumn = true;
                }
                if (hasDataInColumn) {
                    hasData = true;
                    break;
                }
            }

            // hasData is true as soon as any id resolves to a column, so the prompt appears only
            // when every trace id is stale or none is set.
            if (!hasData) {
                List entries = new ArrayList();
                entries.add(Integer.valueOf(getContext().getResources().getColor(ColorResources.black)));
                String addDataPrompt = getContext().getString(StringResources.add_data);
                LabelSet set = new LabelSet(addDataPrompt,
                        addDataPrompt, addDataPrompt,
                        entries);
                sets.add(set);
            } else {
                for (String columnId : seriesIds) {
                    DataColumn2 yColumn = DataWorld.getColumn(columnId);
                    if (yColumn != null) {
                        String labelString = yColumn.getFullLabel();
                        LabelSet set = null;
                        // Example: two data sets each with a column labelled "Temperature" give
                        // one legend entry with two colour swatches.
                        for (LabelSet candidate : sets) {
                            if (TextUtils.equals(candidate.labels[0], labelString)) {
                                set = candidate;
                                break;
                            }
                        }
                        if (set == null) {
                            List entries = new ArrayList();
                            set = new LabelSet(labelString, yColumn.getShortLabel(), yColumn.getShortName(), entries);
                            sets.add(set);
                        }
                        set.entries.add(Integer.valueOf(yColumn.getColor()));
                    }
                }
            }
            // hasData is passed along so the label view can tell the prompt apart from real
            // series.
            yAxisLabel.setItems(sets, hasData);
        }
    }

    /**
     * Computes how far the x axis is pushed right by everything left of the plot: y label width
     * and margins plus y axis width, and also the thermometer's width and margins when it is
     * visible. Example: label 40, axis 60, margins 5 + 5 give 110; a visible 30-pixel thermometer
     * with margins 4 and 6 raises it to 150. setOffsets' result decides whether onDraw redraws.
     */
    private boolean fitsAxes() {
        ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams) yAxisLabel.getLayoutParams();
        int offset = yAxisLabel.getWidth() + yAxis.getWidth() + labelParams.leftMargin + labelParams.rightMargin;
        if (thermometer != null && thermometer.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams thermometerParams = (ViewGroup.MarginLayoutParams) thermometer.getLayoutParams();
            int thermometerWidth = thermometer.getWidth() + thermometerParams.leftMargin;
            offset = thermometerParams.rightMargin + thermometerWidth + offset;
        }
        return xAxis.setOffsets(Integer.valueOf(offset), null);
    }

    /**
     * Set by refresh() and cleared by reset(). While set, range changes keep the cached paths and
     * onDraw scales the old bitmap instead of rebuilding.
     */
    private boolean paused;

    private TextView xAxisLabel;
    private VerticalTextView yAxisLabel;
    private TextView titleView;
    private GraphThermometer thermometer;
    /**
     * Maps y column unique id to its PointSeries in screen pixels for the bounds it was built
     * with. It must be cleared whenever bounds, size or style change.
     */
    @SuppressLint("UseSparseArrays")
    private final Map tracePaths = new HashMap();
    /**
     * Ids whose current path has been painted into cacheBitmap. drawTraces adds them, and anything
     * that extends or replaces a path removes its id. onDraw rebuilds the cache unless this set
     * equals tracePaths' key set.
     */
    private final Set pendingTraceIds = new HashSet();
    /**
     * Ids with a background CreatePathTask in progress, so drawTraces starts no second task for
     * the same trace. putPath removes the id.
     */
    private final Set loadingTraceIds = new HashSet();

    /**
     * View-sized ARGB_8888 bitmap holding only the traces, drawn over the background and grid. It
     * is recreated whenever onDraw sees a different screen size.
     */
    private Canvas cacheCanvas;
    private Bitmap cacheBitmap;
    private final Paint fillPaint = new Paint();
    /**
     * When true, drawCachedBitmap draws the cache through transform. It is cleared after a
     * complete rebuild so a fresh bitmap is drawn 1:1.
     */
    private boolean useTransform;

    private final Matrix transform = new Matrix();
    /**
     * Bounds and size the cache was last rendered at. onDraw compares them with worldBounds and
     * screenSize to decide between reuse, scaling and rebuild. lastScreenSize also serves as the
     * lock that onDraw holds.
     */
    private final RectF lastWorldBounds = new RectF();
    private final RectF worldBounds = new RectF();
    private final Rect lastScreenSize = new Rect();
    private Bitmap thumbBitmap;
    private final Rect screenSize = new Rect();
    private final RectF sourceRect = new RectF();
    private final RectF destRect = new RectF();

    /**
     * Frees both bitmaps and drops the references. getTextBlockThumb decodes the thumb again when
     * next asked. onDraw creates a new cache bitmap only when the screen size differs from
     * lastScreenSize.
     */
    public void recycleBitmaps() {
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }

    /**
     * Runs when the garbage collector finalizes the view.
     */
    @Override
    protected void finalize() {
        recycleBitmaps();
    }

    @Override
    @SuppressLint("DrawAllocation")
    public final void onDraw(Canvas canvas) {
        // The whole draw runs under the lastScreenSize lock, so other code that locks the same
        // object cannot change the cache state mid-draw.
        synchronized (lastScreenSize) {
            if (alwaysAutoscale) {
            }
            if (getWidth() <= 0 || getHeight() <= 0) {
                // Done with this method until the screen size is known
                return;
            }

            // Nothing is drawn while the activity is finishing.
            if (getGtmBaseActivity().isFinishing()) {
                return;
            }
            // The background and grid are drawn before the base column check, so an empty graph
            // still shows its grid.
            bkRect.set(0,0, getWidth(), getHeight());
            drawBackground(canvas);
            DataColumn2 xColumn = getBaseColumn();
            if (xColumn == null) {
                // Nothing to draw yet
                return;
            }
            if (fitsAxes()) {
                // Axis layout changed; draw again with the new layout
                invalidate();
            } else if (!autoscaleOnRelease && !alwaysAutoscale) {
                // First pass after the axes settle: zeroing lastScreenSize makes the next pass
                // take the new-bitmap branch, which clears and rebuilds every path.
                autoscaleOnRelease = true;
                lastScreenSize.set(0, 0, 0, 0);
                invalidate();
            } else {
                try {
                    // Here top holds the y minimum and bottom the y maximum, which is the opposite
                    // of getBounds(). lastWorldBounds uses this same layout, so the two can be
                    // compared.
                    worldBounds.set((float)xAxis.getRangeMin(), (float)yAxis.getRangeMin(), (float)xAxis.getRangeMax(), (float)yAxis.getRangeMax());

                    screenSize.set(0, 0, bkRect.right, bkRect.bottom);
                    // A size change makes a new bitmap at the current size, clears it and drops
                    // all paths, since their pixels no longer fit.
                    if (!screenSize.equals(lastScreenSize)) {
                        if (cacheBitmap != null) {
                            cacheBitmap.recycle();
                        }
                        // cacheCanvas is where the traces are cached between draws
                        cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                                Bitmap.Config.ARGB_8888);
                        cacheCanvas = new Canvas(cacheBitmap);

                        // A newly created bitmap is cleared to transparent before anything is
                        // drawn into it.
                        cacheCanvas.drawRect(bkRect, clearPaint);
                        clearAllPaths();
                    } else if (!worldBounds.equals(lastWorldBounds) && !touchScaled && !paused) {
                        // New bounds, also when set through the axis models another graph view
                        // shares, leave the paths at the old scale, so they are dropped as well.
                        clearAllPaths();
                    }
                    // Check whether every trace path has been drawn into the cache bitmap
                    boolean allLoaded;
                    // The cache is current only when there is one path per trace column and every
                    // path's id is in pendingTraceIds (and the reverse). Example: two columns,
                    // paths {a, b}, drawn {a} gives false and a rebuild.
                    if (tracePaths.size() != getTraceColumns().size()) {
                        allLoaded = false;
                    } else {
                        allLoaded = true;
                        for (Iterator iter = tracePaths.keySet().iterator(); iter
                                .hasNext();) {
                            String viewId = (String) iter.next();
                            if (!pendingTraceIds.contains(viewId)) {
                                allLoaded = false;
                                break;
                            }
                        }
                    }
                    if (allLoaded) {
                        for (Iterator iterator = pendingTraceIds.iterator(); iterator.hasNext();) {
                            String key = (String) iterator.next();
                            if (!tracePaths.containsKey(key)) {
                                allLoaded = false;
                                break;
                            }
                        }
                    }
                    // While pinching or paused at the same size, the old cache bitmap is scaled to
                    // the new bounds instead of rebuilding paths on every frame.
                    if (screenSize.equals(lastScreenSize) && (touchScaled || paused)) {
                        // Map rect bounds to screen coordinates
                        mapBounds(lastWorldBounds, sourceRect);
                        mapBounds(worldBounds, destRect);
                        // Rescale the cached bitmap to the new bounds
                        boolean mapSuccess = transform.setRectToRect(destRect, sourceRect, Matrix.ScaleToFit.FILL);
                        LogSettings.log(LogCategory.GraphViewDrawing, null, "      Transformation Matrix ok: " + mapSuccess + " after rect-2-rect: " + transform);
                        // Both rects use the current axis ranges. destRect is where the current
                        // bounds lie on screen and sourceRect is where the bounds the bitmap was
                        // drawn at now lie. So the matrix moves the bitmap, drawn at the old
                        // bounds across the view, onto the old bounds' current position.
                        useTransform = true;
                        long start = System.currentTimeMillis();
                        drawCachedBitmap(canvas);
                        long elapsed = System.currentTimeMillis() - start;

                    } else if (screenSize.equals(lastScreenSize) && worldBounds.equals(lastWorldBounds) && !(!allLoaded)) {
                        // Same size, same bounds and every trace drawn: the cache can be copied as
                        // it is.
                        long start = System.currentTimeMillis();
                        drawCachedBitmap(canvas);
                        long elapsed = System.currentTimeMillis() - start;
                    } else {
                        // Otherwise the cache is rebuilt. If drawTraces reports missing paths it
                        // draws nothing, the earlier cache contents stay, and the next draw tries
                        // again.
                        LogSettings.log(LogCategory.GraphViewDrawing, null, "    draw TO screenBitmap ");
                        long start = System.currentTimeMillis();
                        long elapsed;
                        // Load the cache bitmap with the traces
                        if (drawTraces(cacheCanvas)) {
                            useTransform = false;
                        }
                        elapsed = System.currentTimeMillis() - start;
                        start = System.currentTimeMillis();
                        drawCachedBitmap(canvas);
                        elapsed = System.currentTimeMillis() - start;
                        // The last size and bounds are recorded even when the rebuild was
                        // incomplete. allLoaded stays false in that case, so the next pass still
                        // rebuilds.
                        if (!lastScreenSize.equals(screenSize)) {
                            lastScreenSize.set(screenSize);
                        }
                        if (!lastWorldBounds.equals(worldBounds)) {
                            lastWorldBounds.set(worldBounds);
                        }
                    }
                    if (drawHelpers) {
                        drawHelpers(canvas, xColumn);
                    }
                } catch (OutOfMemoryError e) {
                    // Bitmap allocation can fail with large views. The frame then shows only the
                    // background, and the progress indicator is hidden so it does not stay up.
                    System.gc();
                    getGtmBaseActivity().hideProgress();
                    Log.e("GraphView", "OOM in draw");
                }
            }
        }
    }

    /**
     * The thermometer draws from this graph's state, so path changes also redraw it.
     */
    public void invalidateThermometer() {
        if (thermometer != null) {
            thermometer.invalidate();
        }
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawRect(bkRect, whitePaint);
        if (drawAxes) {
            drawGridLines(canvas);
        }
    }

    /**
     * Draws the cache at the origin, or through transform when scaling. A null cacheBitmap raises
     * NullPointerException, which the RuntimeException catch logs along with other draw failures.
     */
    private void drawCachedBitmap(Canvas canvas) {
        try {
            LogSettings.log(LogCategory.Graph, null, "about to draw bitmap...");
            if (!cacheBitmap.isRecycled()) {
                if (useTransform) {
                    canvas.drawBitmap(cacheBitmap, transform, fillPaint);
                } else {
                    canvas.drawBitmap(cacheBitmap, 0f, 0f, fillPaint);
                }
            } else {
                Log.w("vst graph", "attempting to draw to recycled bitmap");
            }
        } catch (RuntimeException e) {
            Log.w("vst graph", "couldn't draw bitmap " + e.getMessage());
        }
    }

    /**
     * Two passes. The first makes sure every trace column has a path. The second clears the cache
     * once and paints every path into it, but only if all paths exist. Returns false when bounds
     * are empty or any path is still loading, leaving the cache untouched.
     */
    private boolean drawTraces(Canvas screenBitMap) {
        LogSettings.log(LogCategory.GraphViewDrawing, null, "drawTraces");
        boolean pathsComplete = true;
        RectF worldBounds = getBounds();
        // Pixel bounds are inclusive (width-1, height-1). updateTracePath uses the same rect so
        // appended points line up with the earlier ones.
        Rect screenBounds = new Rect(0, 0, getWidth() - 1, getHeight() - 1);

        DataColumn2 xColumn = getBaseColumn();

        ArrayList traceColumns = getTraceColumns();
        if (isEmptyRectF(worldBounds) || isEmptyRect(screenBounds)) {
            pathsComplete = false;
        } else {

            LogSettings.log(LogCategory.GraphViewDrawing, null, ".   screen bounds top, left, bottom, right " + screenBounds.top + " , "  + screenBounds.left + ", "  + screenBounds.bottom + " , " + screenBounds.right	);

            LogSettings.log(LogCategory.GraphViewDrawing, null, ".   world bounds top, left, bottom, right " + worldBounds.top + " , "  + worldBounds.left + ", "  + worldBounds.bottom + " , " + worldBounds.right	);

            for (Iterator iterator = traceColumns.iterator(); iterator.hasNext();) {
                DataColumn2 yColumn = (DataColumn2)iterator.next();
                // Each trace is plotted against the base column that DataWorld.findBaseColumn
                // gives for it, not always the graph's own x column.
                DataColumn2 pathXColumn = DataWorld.findBaseColumn(xColumn, yColumn);
                String traceId = yColumn.getUniqueId();
                PointSeries path = (PointSeries) tracePaths.get(traceId);
                LogSettings.log(LogCategory.GraphViewDrawing, null, ".   getting ready to plot traceId " + yColumn.getUniqueId() + " path " + path );

                if (path == null) {
                    // Up to 10000 valid values, the path is built right away on the UI thread.
                    // Example: 10000 builds here, and 10001 goes to a background task that reports
                    // back through putPath.
                    if (10000 >= yColumn.getValidSize()) {
                        path = createPath(pathXColumn, yColumn, settings.xAxisMode, worldBounds, screenBounds, getPointSize());
                        tracePaths.put(traceId, path);
                    } else if (!loadingTraceIds.contains(traceId)) {
                        // Large traces are built in the background
                        loadingTraceIds.add(traceId);
                        new CreatePathTask(this, this, pathXColumn.getUniqueId(), traceId, worldBounds, screenBounds).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                }
                if (path == null) {
                    //data has not arrived for this trace
                    pathsComplete = false;
                }
            }
        }
        if (pathsComplete) {
            // With no trace columns the cache is just cleared to transparent.
            if (traceColumns.isEmpty()) {
                screenBitMap.drawRect(bkRect, clearPaint);
            } else {
                boolean firstRun = true;
                for (Iterator iterator1 = traceColumns.iterator(); iterator1.hasNext();) {
                    DataColumn2 yColumn = (DataColumn2)iterator1.next();
                    DataColumn2 pathXColumn = DataWorld.findBaseColumn(xColumn, yColumn);
                    LogSettings.log(LogCategory.GraphViewDrawing, null, "      plotting trace: "
                            + yColumn.getColumnName() + " " + yColumn.getUniqueId() + " against " + pathXColumn.getColumnName()
                            + " " + pathXColumn.getUniqueId() + " for graph viewId " + getViewId());
                    tracePaint.setColor(yColumn.getColor());

                    tracePaint.setStrokeWidth(yColumn.isPrediction() ? (float) predictionLineWidth
                            : traceLineWidth);

                    if (firstRun) {
                        screenBitMap.drawRect(bkRect, clearPaint);
                        firstRun = false;
                    }
                    // Marks this trace as drawn into the cache, which onDraw's allLoaded check
                    // uses.
                    pendingTraceIds.add(yColumn.getUniqueId());
                    //Draw the Paths onto the screenBitMap
                    PointSeries path = (PointSeries) tracePaths.get(yColumn.getUniqueId());
                    LogSettings.log(LogCategory.GraphViewDrawing, null, "      path " + path.toString() );
                    DrawMode lineState = yColumn.isPrediction() ? DrawMode.LINES : settings.style;
                    path.draw(screenBitMap, tracePaint, lineState);
                    // The first trace with data hides the activity's progress indicator.
                    if (yColumn.getValidSize() > 0	&& getGtmBaseActivity().isProgressShowing()) {
                        getGtmBaseActivity().hideProgress();
                    }
                }
            }
        }
        return pathsComplete;
    }

    /**
     * Only zero width or height counts as empty; an inverted rect does not.
     */
    private static boolean isEmptyRectF(RectF r) {
        return r == null || r.top == r.bottom || r.left == r.right;
    }

    private static boolean isEmptyRect(Rect r) {
        return r == null
                || (r.top == r.bottom)
                || (r.left == r.right);
    }

    /**
     * Places a short toast about the view's centre, moved 80 px up and left. Example: view at
     * (100, 200), size 400x300 gives toast position (220, 270).
     */
    private void showToast(String message) {
        int[] xy = new int[2];
        getLocationOnScreen(xy);
        Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.START, xy[0] + getWidth() / 2 - 80, xy[1] + getHeight() / 2 - 80);
        toast.show();
    }

    /**
     * Checks only selections listed after rangeHelper, that is, those drawn above it. Endpoints
     * are inclusive, so [2, 5] and [5, 8] overlap. Returns false when rangeHelper is not in the
     * list.
     */
    public boolean overlapsOtherRange(GraphHelperSelection rangeHelper) {
        boolean passedThis = false;
        double left = rangeHelper.getStartCursor().getValue();
        double right = rangeHelper.getEndCursor().getValue();
        for (GraphHelper h : (List<GraphHelper>) settings.traces) {
            if (passedThis && h instanceof GraphHelperSelection) {
                GraphHelperSelection helper = (GraphHelperSelection) h;
                double otherLeft = helper.getStartCursor().getValue();
                double otherRight = helper.getEndCursor().getValue();
                if ((otherLeft <= left && left <= otherRight) || (otherLeft <= right && right <= otherRight) || (left <= otherLeft && otherLeft <= right) || (left <= otherRight && otherRight <= right)) {
                    return true;
                }
            }
            if (rangeHelper == h) {
                passedThis = true;
            }
        }
        return false;
    }

    /**
     * True when any current trace already has a non-empty path, that is, something is plotted.
     * onTouchEvent allows range selection by drag only then.
     */
    private boolean hasPendingPath() {
        boolean pendingPath = false;
        ArrayList candidateYColumns = getTraceColumns();
        for (Iterator yColumnIterator = candidateYColumns.iterator(); yColumnIterator.hasNext();) {
            DataColumn2 yColumn = (DataColumn2)yColumnIterator.next();
            PointSeries pointSeries = (PointSeries) tracePaths.get(yColumn.getUniqueId());
            pendingPath = pointSeries != null && !pointSeries.isEmpty();
            if (pendingPath) {
                break;
            }
        }
        return pendingPath;
    }

    /**
     * Decoded on first use and kept until recycleBitmaps.
     */
    public Bitmap getTextBlockThumb() {
        if (thumbBitmap == null) {
            thumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), GtmDrawables.text_block_thumb);
        }
        return thumbBitmap;
    }

    /**
     * Moves the helper to the end of the list, making it topmost and first to get touches, and
     * clears the selected flag on all others so only it stays selected.
     */
    public void selectHelper(GraphHelper helper) {
        helper.setSelected(true);
        settings.traces.remove(helper);
        for (GraphHelper existingHelper : (List<GraphHelper>) settings.traces) {
            existingHelper.setSelected(false);
        }
        settings.traces.add(helper);
        invalidate();
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null id matches a helper with a null key.
     */
    public GraphHelper findHelper(String helperId) {
        for (Iterator iterator = settings.traces.iterator(); iterator.hasNext();) {
            GraphHelper helper = (GraphHelper) iterator.next();
            if (TextUtils.equals(helperId, helper.getKey())) {
                return helper;
            }
        }
        return null;
    }

    final void deselectHelpers() {
        for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
            helper.setSelected(false);
        }
        invalidate();
    }

    /**
     * Enters prediction mode and hides helpers. With a null id it creates a new uniquely named
     * data set with an x column copying the base column's format, units and name, and a y column
     * with a name that is unique among prediction y columns, and adds that y column as a trace
     * without rescaling. Otherwise it takes the prediction x and y columns from the data set
     * DataWorld.findDataSet returns for the id; if none are found, the fields keep their earlier
     * values.
     */
    public DataColumn2 getOrCreatePrediction(String baseColumnId) {
        predicting = true;
        drawHelpers = false;
        if (baseColumnId == null) {
            //Make a unique name
            String proposedDataSetName = SensorUtils.makeUnique(
                    DataWorld.getDataSetNames(), "Prediction", false);

            //A data set to contain the prediction
            DataSet predictionDataSet = DataWorld.createDataSet(SensorUtils.randomId(), proposedDataSetName,
                    DataWorld.getDataSets().size());

            //Clone the X column
            String xColumnId = SensorUtils.randomId();
            // getBaseColumn() must not be null here, since its format, units and name are copied.
            DataColumn2 dataColumn = getBaseColumn();
            String xColumnName = dataColumn.getColumnName();
            dataColumn = DataWorld.addColumnToDataSet(xColumnId, dataColumn.getFormat(), dataColumn.getUnits(), xColumnName, Integer.valueOf(0), predictionDataSet.getId(), "", 0L, 0L, SensorType.PREDICTION_X, getViewId());
            predictionXColumn = dataColumn;

            //Create the Y Column
            String yColumnId = SensorUtils.randomId();
            String predictionBasePrompt = getContext().getString(StringResources.graph_prediction_trace_name);
            List usedNames = new ArrayList();
            List<DataColumn2> dataColumns = DataWorld.getAllColumns();
            for (DataColumn2 column : dataColumns) {
                if (column.isPredictionY()) {
                    String columnName = column.getColumnName();
                    usedNames.add(columnName);
                }
            }
            String yColumnName = SensorUtils.makeUnique(usedNames, predictionBasePrompt, false);
            dataColumn = DataWorld.addColumnToDataSet(yColumnId, "%.2f", "1", yColumnName, Integer.valueOf(1), predictionDataSet.getId(), "", 0L, 0L, SensorType.PREDICTION_Y, getViewId());
            predictionYColumn = dataColumn;
            // Colours are reassigned across all columns so the new prediction trace gets its own.
            DataWorld.colorColumns(getContext());
            addTraceColumn(predictionYColumn, false);
        } else {
            List columnIds = DataWorld.findDataSet(baseColumnId).copyColumnIds();
            for (Iterator iter = columnIds.iterator(); iter.hasNext();) {
                String columnId = (String)iter.next();
                DataColumn2 dataColumn = DataWorld.getColumn(columnId);
                if (dataColumn.isPredictionX()) {
                    predictionXColumn = dataColumn;
                } else if (dataColumn.isPredictionY()) {
                    predictionYColumn = dataColumn;
                }
            }
        }
        return predictionYColumn;
    }

    private DataColumn2 predictionXColumn;
    private DataColumn2 predictionYColumn;


    /**
     * Makes both prediction columns permanent and drops the y path so it is rebuilt as a normal
     * trace. onTouchEvent calls this on any single-finger down while predicting.
     */
    public void acceptPrediction() {
        getGtmBaseActivity().setOptionsMenuDirty(true);

        //Make everything real...
        predictionXColumn.makePermanent();
        predictionYColumn.makePermanent();

        //Re-draw the Y trace
        clearTracePath(predictionYColumn.getUniqueId());

        // The table view is refreshed so it shows the now permanent columns.
        getGtmBaseActivity().getTableExecutive().refresh();
        invalidate();
    }

    /**
     * Drops every cached path and drawn mark, so the next onDraw rebuilds all traces at the
     * current bounds. Helpers get onAttach so they can work out their positions again. Most range,
     * style and column changes end here.
     */
    public void clearAllPaths() {
        LogSettings.log(LogCategory.GraphView, null, "Clearing all trace paths");
        tracePaths.clear();
        pendingTraceIds.clear();
        if (alwaysAutoscale) {
            autoscale(false, false);
        }
        notifyHelpersAxesChanged();
        invalidate();
        invalidateThermometer();
    }

    /**
     * The id may be a base (x) column, which drops the path of every trace plotted against it, or
     * a trace column, which drops only that trace's path. Nothing is cleared when the graph has no
     * base column.
     */
    public void clearTracePath(String viewId) {
        LogSettings.log(LogCategory.GraphView, null, "Clearing trace path for "+ viewId);
        List pathKeys = new ArrayList();
        DataColumn2 xColumn = getBaseColumn();
        if (xColumn != null) {
            List<DataColumn2> traceColumns = getTraceColumns();
            for (Iterator iterator = traceColumns.iterator(); iterator.hasNext();) {
                DataColumn2 yColumn = (DataColumn2)iterator.next();
                DataColumn2 pathXColumn = DataWorld.findBaseColumn(xColumn, yColumn);
                if (TextUtils.equals(pathXColumn.getUniqueId(), viewId)) {
                    pathKeys.add(yColumn.getUniqueId());
                } else if (TextUtils.equals(yColumn.getUniqueId(), viewId)) {
                    pathKeys.add(viewId);
                }
            }
            // The given id is always among the keys removed, even if it matched no current trace.
            if (!traceColumns.contains(viewId) && !pathKeys.contains(viewId)) {
                pathKeys.add(viewId);
            }
            for (Iterator iterator = pathKeys.iterator(); iterator.hasNext();) {
                String pathKey = (String)iterator.next();
                tracePaths.remove(pathKey);
                if (traceColumns.contains(pathKey)) {
                    pendingTraceIds.remove(pathKey);
                }
                if (alwaysAutoscale) {
                    LogSettings.log(LogCategory.Regression, null, "always autoscaling " + instanceId);
                    autoscale(false, false);
                }
                // Helpers get onTextChanged for each removed key.
                for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
                    helper.onTextChanged(pathKey);
                }
            }

            invalidateThermometer();
            invalidate();
        }
    }

    /**
     * Drops every helper, including selections and flags.
     */
    public void clearHelpers() {
        settings.traces.clear();
        invalidate();
    }

    /**
     * Leaves prediction mode and shows helpers again. The prediction columns and their trace stay
     * in place.
     */
    public void exitPredictionMode() {
        predicting = false;
        drawHelpers = true;
        refresh3();
    }

    /**
     * Extends a trace when new rows arrive. idx is the row count already in the path. A positive
     * idx with an existing path appends rows idx onward. An idx of 0 drops the path so it is
     * rebuilt. A positive idx with no path does nothing, and drawTraces builds it later. Ids that
     * are not current traces are ignored.
     */
    public void updateTracePath(String traceId, int idx) {
        if (hasTrace(traceId)) {
            LogSettings.log(LogCategory.GraphView, null, "Updating trace path for " + traceId + " oldSize " + idx);

            PointSeries path = (PointSeries) tracePaths.get(traceId);
            if (idx > 0 && path != null) {
                //Find corresponding data columns for this base column
                DataColumn2 yColumn = DataWorld.getColumn(traceId);
                DataColumn2 pathXColumn = DataWorld.findBaseColumn(getBaseColumn(), yColumn);
                if ((pathXColumn != null) && (yColumn != null)) {
                    //Update the data trace
                    RectF worldBounds = getBounds();
                    Rect screenBounds = new Rect(0, 0, getWidth() - 1, getHeight() - 1);
                    updatePath(path, pathXColumn, yColumn, settings.xAxisMode, idx, worldBounds, screenBounds);
                    // The id leaves the drawn set, so the next onDraw repaints the cache with the
                    // longer path.
                    pendingTraceIds.remove(traceId);
                    if (alwaysAutoscale) {
                        autoscale(false, false);
                    }
                    for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
                        helper.onTextChanged(traceId);
                    }
                    invalidate();
                    invalidateThermometer();
                } else {
                    Log.w("VST", "drawing bitmap base or path null for trace id " + traceId);
                }
            } else if (idx == 0) {
                clearTracePath(traceId);
            }
        }
    }

    public void updateTitle() {
        if (titleView != null) {
            titleView.setText(settings.title);
        }
    }

    public void updateXLabel() {
        DataColumn2 baseColumn = getBaseColumn();
        if (xAxisLabel != null) {
            if (baseColumn != null) {
                xAxisLabel.setText(baseColumn.getFullLabel());
            } else {
                xAxisLabel.setText(getContext().getString(StringResources.add_data));
            }
        }
    }

    /**
     * Fits the axes to the data according to the graph's StatisticsMode, where NONE turns
     * autoscaling off. Paths are dropped only when an axis reports that its range changed, and
     * genHint then also sets the activity's hint state. live extends the x range to
     * DataSource.boundRight while collecting.
     */
    public void autoscale(boolean live, boolean genHint) {
        StatisticsMode autoAxisType = getAutoscaleType();
        DataColumn2 xColumn = getBaseColumn();
        if (xColumn != null && StatisticsMode.NONE != autoAxisType) {
            ArrayList yColumns = getTraceColumns();
            // In the returned bounds, bottom is the y minimum and top the y maximum, matching the
            // setRange calls below.
            RectF axisBounds = GraphUtils.computeDataBounds(yColumns, xColumn, settings.xAxisMode);
            if (axisBounds != null) {
                boolean xExpanded = false;
                boolean yExpanded = false;
                if (StatisticsMode.MEAN_WINDOW ==  autoAxisType) {
                    //Find calculation data
                    DataColumn2 meanColumn = null;
                    for (Iterator yColumnIterator = yColumns.iterator(); yColumnIterator.hasNext();) {
                        DataColumn2 yColumn = (DataColumn2)yColumnIterator.next();
                        if (yColumn.isHrmSource()) {
                            meanColumn = yColumn;
                            break;
                        }
                    }
                    // The window is centred on the first HRM source column's average, or else on
                    // the middle of the data's y range.
                    double mean = ((axisBounds.top - axisBounds.bottom) / 2.0F) + axisBounds.bottom;
                    if (meanColumn != null) {
                        mean = meanColumn.getAverage();
                    }

                    // A 100-unit window that is widened to take in all the data, with the lower
                    // edge not going below 0 unless the data does. Example: data 60..90 with mean
                    // 72 gives 22..122; mean 30 with data 20..90 gives 0..90 (upper max(80, 90));
                    // data reaching -5 makes the lower edge -5.
                    double windowSpace = 100;
                    double upper = Math.max(mean + (windowSpace / 2d), axisBounds.top);
                    double lower = Math.min(Math.max(mean - (windowSpace / 2d), 0), axisBounds.bottom);


                    yExpanded = yAxis.setRange(lower, upper);
                    if (live) {
                        // The x axis always starts at 0 in this mode.
                        xExpanded = xAxis.setRange(0d, Math.max(axisBounds.right, DataSource.boundRight.doubleValue()));
                    } else {
                        xExpanded = xAxis.setRange(0d, axisBounds.right);
                    }
                } else {
                    // Other modes fit both axes to the data bounds exactly.
                    xExpanded = xAxis.setRange(axisBounds.left, axisBounds.right);
                    yExpanded = yAxis.setRange(axisBounds.bottom, axisBounds.top);
                }

                if (xExpanded || yExpanded) {
                    if (genHint) {
                        getGtmBaseActivity().setHintState(false, true);
                    }
                    clearAllPaths();
                }
            }
        }
    }

    /**
     * Appends the column unless a trace with the same unique id exists. z is passed on as the
     * rescale flag.
     */
    public void addTraceColumn(DataColumn2 yColumn, boolean z) {
        if (!hasTrace(yColumn.getUniqueId())) {
            ArrayList yColumns = getTraceColumns();
            yColumns.add(yColumn);
            setTraceColumns(yColumns, z);
        }
    }

    /**
     * Removing a trace always rescales.
     */
    public void removeTraceColumn(DataColumn2 yColumn) {
        if (hasTrace(yColumn.getUniqueId())) {
            ArrayList yColumns = getTraceColumns();
            yColumns.remove(yColumn);
            setTraceColumns(yColumns, true);
        }
    }

    /**
     * Replaces every trace with this one column.
     */
    public void setTraceColumn(DataColumn2 yColumn, boolean rescale) {
        ArrayList yColumns = new ArrayList();
        yColumns.add(yColumn);
        setTraceColumns(yColumns, rescale);
    }

    /**
     * Compares unique ids of the columns that currently resolve, so a stale id on the y axis
     * counts as absent.
     */
    public boolean hasTrace(String traceId) {
        boolean isTrace = false;
        ArrayList yColumns = getTraceColumns();
        for (Iterator iterator = yColumns.iterator(); iterator.hasNext();) {
            DataColumn2 yColumn = (DataColumn2)iterator.next();
            if (TextUtils.equals(yColumn.getUniqueId(), traceId)) {
                isTrace = true;
                break;
            }
        }
        return isTrace;
    }

    /**
     * Calls onAttach on every helper so it can recompute against the new axis ranges.
     */
    public void notifyHelpersAxesChanged() {
        for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
            helper.onAttach(this);
        }
    }

    /**
     * Calls onDetach on every helper after the trace columns or bounds change.
     */
    public void notifyHelpersChanged() {
        for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
            helper.onDetach();
        }
    }

    /**
     * Finds the sibling axis, label, title, thermometer and test hint views inside the given group
     * and links them to this graph. The axes take their persistent state from the current
     * settings. Later setPersistent calls update them too.
     */
    public void bindViews(ViewGroup view) {

        xAxis = (AxisView) view.findViewById(ViewIds.x_axis);
        xAxis.setPersistent(settings.xAxis);
        xAxis.attachGraph(this);

        yAxis = (AxisView) view.findViewById(ViewIds.y_axis);
        yAxis.setPersistent(settings.yAxis);
        yAxis.attachGraph(this);

        xAxisLabel = (TextView) view.findViewById(ViewIds.x_axis_label);

        yAxisLabel = (VerticalTextView) view.findViewById(ViewIds.y_axis_label);

        titleView = (TextView) view.findViewById(ViewIds.title);
        if (titleView != null) {
            titleView.setText(settings.title);
        }

        automatedTestHint = view.findViewById(ViewIds.graph_automated_test_hint);

        thermometer = (GraphThermometer) view.findViewById(ViewIds.thermometer);
        if (thermometer != null) {
            thermometer.setGraph(this);
            // The thermometer starts hidden. fitsAxes counts its width only while it is visible.
            thermometer.setVisibility(View.GONE);
            yAxis.attachThermometer(thermometer);
        }
    }

    /**
     * Hides the axis views and labels and turns off helper drawing. The argument decides whether
     * grid and origin lines are still drawn on the background.
     */
    public void hideAxes(boolean drawAxes) {
        xAxis.setVisibility(View.GONE);
        yAxis.setVisibility(View.GONE);
        xAxisLabel.setVisibility(View.GONE);
        yAxisLabel.setVisibility(View.GONE);
        drawHelpers = false;
        this.drawAxes = drawAxes;
    }

    @Override
    public void refresh() {
        super.refresh();
        // Pausing makes onDraw scale the existing cache on range changes instead of rebuilding
        // paths.
        paused = true;
    }

    @Override
    public void reset() {
        // Drops paths, resets the hint state and leaves the paused mode that refresh() set.
        super.reset();
        clearAllPaths();
        invalidate();
        getGtmBaseActivity().setHintState(false, true);
        paused = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Setting lastScreenSize to the old size makes onDraw's size check fail, so it makes a new
        // cache bitmap at the new size.
        lastScreenSize.set(0, 0, oldw, oldh);
        screenSize.set(0, 0, w, h);
        // Axis ranges are reset on every size change.
        resetAxes();
        invalidate();
    }

    public void resetAxes() {
        xAxis.reset();
        yAxis.reset();
    }

    /**
     * Helpers get the event first, from the top. The first one that consumes it becomes selected
     * and the graph's own handling is skipped. Otherwise the masked action codes 0 (down), 5
     * (pointer down), 1 (up) and 2 (move) drive tap counting, selection drags, prediction drawing
     * and pinch zoom.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!clickable) {
            return clickable;
        }

        boolean handled = !predicting && !settings.traces.isEmpty();
        if (handled) {
            boolean helperHandled = false;
            for (int i = settings.traces.size() - 1; i >= 0; i--) {
                GraphHelper helper = (GraphHelper) settings.traces.get(i);
                if (helper.onTouch(getGtmBaseActivity(), this, event)) {
                    selectHelper(helper);
                    helperHandled = true;
                    break;
                }
            }
            handled = helperHandled;
        }
        if (!handled) {
            long eventTime = System.currentTimeMillis();
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            switch (event.getActionMasked()) {
                case 0:
                case 5:
                    // A new down cancels any pending single-tap action from the timer.
                    throttleTimer.stop();
                    if (lastTapTime == null || (250L < (eventTime - lastTapTime))) {
                        lastTapTime = eventTime;
                        tapCount = 0;
                    }
                    tapCount++;
                    touchActive = true;
                    touchMoved = false;
                    touchScaled = false;
                    touchXs.clear();
                    touchYs.clear();
                    // At most two pointers are recorded, which is all the pinch code uses.
                    for (int i = 0; i < Math.min(2, event.getPointerCount()); i++) {
                        event.getPointerCoords(i, coords);
                        touchXs.add(Float.valueOf(coords.x));
                        touchYs.add(Float.valueOf(coords.y));
                    }
                    if (predicting && 1 == event.getPointerCount()) {
                        acceptPrediction();
                    }
                    // Putting a finger on a selection selects it at once.
                    double selectedWorldX = screenToWorld(true, ((Float)touchXs.get(0)).floatValue());
                    GraphHelperSelection rangeHelper = findRangeHelper(selectedWorldX);
                    if (rangeHelper != null) {
                        selectHelper(rangeHelper);
                    }
                    break;
                case 1:
                    // Ends a drag-created selection and resets the activity's hint state.
                    if (dragRangeHelper != null) {
                        dragRangeHelper.onRelease(getGtmBaseActivity(), this);
                        if (dragRangeHelper instanceof GraphHelperSelection) {
                            getGtmBaseActivity().setHintState(false, true);
                        }
                        dragRangeHelper = null;
                    }
                    selectedRangeHelper = null;
                    deselectHelpers();
                    // After a drag or pinch the paths are rebuilt for the new bounds.
                    if (touchMoved) {
                        clearAllPaths();
                        invalidate();
                    }
                    if (touchActive && !touchMoved && !predicting) {
                        // A double tap needs two downs in one sequence and a release within 250 ms
                        // of the sequence's first tap. Any other clean tap records its x and
                        // starts the timer.
                        if ((250L > (eventTime - lastTapTime)) && (2 == tapCount)) {
                            handleTap(event);
                        } else {
                            pressWorldX = screenToWorld(true, event.getX());
                            throttleTimer.start();
                        }
                    }
                    if (touchScaled) {
                        getGtmBaseActivity().setHintState(false, true);
                    }
                    touchActive = false;
                    touchMoved = false;
                    touchScaled = false;
                    // After a double tap the count starts over, so a third tap does not trigger
                    // again.
                    if (2 <= tapCount) {
                        tapCount = 0;
                    }
                    break;
                case 2:
                    // GraphUtils.isDragging decides, from the down point and touchMoved, whether
                    // this move counts as a drag, so small jitter leaves a tap a tap.
                    if (touchActive && GraphUtils.isDragging(getGtmBaseActivity(), touchMoved, ((Float)touchXs.get(0)).floatValue(), ((Float)touchYs.get(0)).floatValue(), event)) {
                        if (1 == touchXs.size()) {
                            double oldWorldX = screenToWorld(true, ((Float)touchXs.get(0)).floatValue());
                            double newWorldX = screenToWorld(true, event.getX());
                            // In prediction mode each move adds a point under the finger. The
                            // first move also adds the down point so the sketch starts where the
                            // finger landed.
                            if (predicting) {
                                if (predictionXColumn.getValidSize() == 0) {
                                    getGtmBaseActivity().setOptionsMenuDirty(true);
                                    predictionXColumn.addValue(Double.valueOf(oldWorldX));
                                    double oldWorldY = screenToWorld(false, ((Float)touchYs.get(0)).floatValue());
                                    predictionYColumn.addValue(Double.valueOf(oldWorldY));
                                    long nextTime = DataWorld.getMaxTimestamp() + 1L;
                                }
                                predictionXColumn.addValue(Double.valueOf(newWorldX));
                                double newWorldY = screenToWorld(false, event.getY());
                                predictionYColumn.addValue(Double.valueOf(newWorldY));
                                // The prediction trace's path is dropped so it is rebuilt with the
                                // new point.
                                clearTracePath(predictionYColumn.getUniqueId());
                            } else if (hasPendingPath()) {
                                // On the first drag step a selection under the down point is
                                // shifted by the distance moved so far. If there is none, a new
                                // selection spanning the down x to the current x is added.
                                if (!touchMoved) {
                                    selectedRangeHelper = findRangeHelper(oldWorldX);
                                    if (selectedRangeHelper != null) {
                                        selectedRangeHelper.shiftCursors(this, newWorldX - oldWorldX);
                                        getGtmBaseActivity().setOptionsMenuDirty(true);
                                        invalidate();
                                    } else {
                                        dragRangeHelper = new GraphHelperSelection(getContext(), oldWorldX, newWorldX);
                                        addHelper(dragRangeHelper, true, true);
                                    }
                                } else if (dragRangeHelper != null) {
                                    // The end of a new selection is kept inside the visible x
                                    // range. Example: range 0..10 with the finger at 12 sets the
                                    // end to 10.
                                    double clampedWorldX = Math.min(Math.max(newWorldX, xAxis.getRangeMin()), xAxis.getRangeMax());
                                    dragRangeHelper.setEndValue(clampedWorldX);
                                    invalidate();
                                } else if (selectedRangeHelper != null) {
                                    // Later steps shift by the change since the last move.
                                    // Example: down at 3, first move 3.4 shifts 0.4, next move 3.9
                                    // shifts 0.5.
                                    selectedRangeHelper.shiftCursors(this, newWorldX - lastWorldX);
                                    invalidate();
                                }
                            }
                            lastWorldX = newWorldX;
                        } else if (dragRangeHelper == null && selectedRangeHelper == null && (2 <= touchXs.size()) && (2 <= touchYs.size())
                                && 2 <= event.getPointerCount() && !predicting
                                && (!getGtmBaseActivity().isManualScaled() || !getGtmBaseActivity().isCollecting())) {
                            // Pinch runs only with two pointers, no selection drag, not
                            // predicting, and not while a hand-scaled graph is collecting.
                            ArrayList localTouchXs = new ArrayList();
                            ArrayList localTouchYs = new ArrayList();
                            for (int i = 0; i < 2; i++) {
                                event.getPointerCoords(i, coords);
                                localTouchXs.add(Float.valueOf(coords.x));
                                localTouchYs.add(Float.valueOf(coords.y));
                            }
                            // Both fingers must be inside bkRect, so pinches that start on the
                            // axes or labels are ignored here.
                            if (GraphUtils.isBetween(bkRect.left, ((Float)localTouchXs.get(0)).floatValue(), bkRect.right) && GraphUtils.isBetween(bkRect.left, ((Float)localTouchXs.get(1)).floatValue(), bkRect.right) && GraphUtils.isBetween(bkRect.top, ((Float)localTouchYs.get(0)).floatValue(), bkRect.bottom) && GraphUtils.isBetween(bkRect.top, ((Float)localTouchYs.get(1)).floatValue(), bkRect.bottom)) {
                                xAxis.pinch(touchXs, localTouchXs);
                                yAxis.pinch(touchYs, localTouchYs);
                                onRangeChanged();
                                // The current positions become the baseline, so the next step
                                // scales only by its own change.
                                touchXs = localTouchXs;
                                touchYs = localTouchYs;
                                touchScaled = true;
                            }
                        }
                        // Any move past the drag threshold cancels tap counting.
                        touchMoved = true;
                        tapCount = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        return clickable;
    }

    /**
     * Marks the graph as scaled by hand, which then blocks double-tap autoscale and pinch while
     * collecting, and tells helpers about the new ranges.
     */
    public void onRangeChanged() {
        getGtmBaseActivity().setManualScaled(true);

        notifyHelpersAxesChanged();
    }

    /**
     * When a trace or the base column uses the given units, the current bounds on that axis are
     * converted with GraphUtils.convertValue and applied. Only the first matching trace column is
     * used for y. Nothing changes if no column matches.
     */
    public void adjustBoundsForColumn(String deviceId, String quantityString) {
        RectF bounds = getBounds();
        boolean rescale = false;
        for (Iterator iterator = getTraceColumns().iterator(); iterator.hasNext();) {
            DataColumn2 yColumn = (DataColumn2)iterator.next();
            if (TextUtils.equals(yColumn.getUnits(), quantityString)) {
                bounds.top = GraphUtils.convertValue(getGtmBaseActivity(), Double.valueOf(bounds.top), deviceId, quantityString).floatValue();
                bounds.bottom = GraphUtils.convertValue(getGtmBaseActivity(), Double.valueOf(bounds.bottom), deviceId, quantityString).floatValue();
                rescale = true;
                break;
            }
        }
        DataColumn2 xColumn = getBaseColumn();
        if (xColumn != null && TextUtils.equals(xColumn.getUnits(), quantityString)) {
            bounds.left = GraphUtils.convertValue(getGtmBaseActivity(), Double.valueOf(bounds.left), deviceId, quantityString).floatValue();
            bounds.right = GraphUtils.convertValue(getGtmBaseActivity(), Double.valueOf(bounds.right), deviceId, quantityString).floatValue();
            rescale = true;
        }
        if (rescale) {
            setBounds(bounds);
            refresh3();
            notifyHelpersChanged();
            invalidate();
        }
    }

    public void setUserBounds(String xMinUser, String xMaxUser, String yMinUser, String yMaxUser) {
        xAxis.setRangeUser(xMinUser, xMaxUser);
        yAxis.setRangeUser(yMinUser, yMaxUser);
    }

    //Set the base column and update the x label
    public void setBaseColumn(DataColumn2 column, boolean force) {
        // Columns are compared by reference, and force makes the update happen anyway. The x label
        // is updated in every case.
        if (force || column != getBaseColumn()) {
            LogSettings.log(LogCategory.GraphView, null, "setting base column to: " + (column != null ? column.getColumnName() : null));
            if ((xAxis != null) && (column != null)) {
                LogSettings.log(LogCategory.GraphView, null, "setting base column to: " + column.getColumnName());
                xAxis.setColumn(column);

                boolean live = getGtmBaseActivity().isCollecting();
                // Switching the base column autoscales (live while collecting) and drops all
                // paths, since every point's x changes.
                autoscale(live, false);

                clearAllPaths();
            }
        }
        updateXLabel();
    }

    public void resetTraces() {
        // Drops every cached path so all traces are rebuilt on the next draw.
        clearAllPaths();

        if (yAxis != null) {
            List yColumnIds = yAxis.getColumnIds();
            if (!yColumnIds.isEmpty()) {
                DataColumn2 oldXColumn = null;
                DataColumn2 newXColumn = DataWorld.getColumn((String) yColumnIds.get(0));
                DataWorld.findBaseColumn(oldXColumn, newXColumn);
            }
        }
    }

    /**
     * Replaces the trace columns. Null entries are removed from the caller's list, which is also
     * sorted in place. Work is done only if the ordered unique ids differ from the current ones,
     * checked before sorting, so the same columns in a new order still count as a change. The
     * legend is updated in every case.
     */
    public void setTraceColumns(List traceColumns, boolean rescale) {
        if (yAxis != null) {
            traceColumns.remove(null);

            boolean dirty = false;
            ArrayList oldTraceColumns = getTraceColumns();
            boolean seriesIdsMatch = oldTraceColumns.size() == traceColumns.size();
            if (seriesIdsMatch) {
                for (int i = 0; i < traceColumns.size(); i++) {
                    String newColumnId = ((DataColumn2)traceColumns.get(i)).getUniqueId();
                    String oldColumnId = ((DataColumn2)oldTraceColumns.get(i)).getUniqueId();
                    seriesIdsMatch = TextUtils.equals(newColumnId, oldColumnId);
                    if (!seriesIdsMatch) {
                        break;
                    }
                }
            }
            dirty = !seriesIdsMatch;
            if (dirty) {
                if ((LogSettings.isEnabled(LogCategory.GraphView))) {
                    LogSettings.log(LogCategory.GraphView, null, "Setting trace columns to:");
                    for (Iterator columnIterator = traceColumns.iterator(); columnIterator.hasNext();) {
                        DataColumn2 column = (DataColumn2)columnIterator.next();
                        if (column != null) {
                            LogSettings.log(LogCategory.GraphView, null, "    " + column.getColumnName() + " " + column.getUniqueId());
                        }
                    }
                }
                // Sorting uses DataColumn2's natural order, so the stored trace order does not
                // depend on the order the columns were added in.
                Collections.sort(traceColumns);
                yAxis.setColumns(traceColumns);
                if (rescale) {
                    autoscale(getGtmBaseActivity().isCollecting(), false);
                }
                clearAllPaths();
                invalidate();
                notifyHelpersChanged();
            }
        }
        updateLegend();
    }

    public void setTitle(String title) {
        settings.title = title;
    }

    public void setAlwaysAutoscale(boolean alwaysAutoscale) {
        this.alwaysAutoscale = alwaysAutoscale;
    }

    /**
     * Callback for background path building. A null path still clears the loading mark, so the
     * next drawTraces starts a new task for that trace. A delivered path leaves the drawn set so
     * the cache gets repainted.
     */
    void putPath(String pathKey, PointSeries path) {
        if (path != null) {
            tracePaths.put(pathKey, path);
            pendingTraceIds.remove(pathKey);
        }
        loadingTraceIds.remove(pathKey);
    }

    public String getViewId() {
        return settings.id;
    }

    public void setViewId(String viewId) {
        settings.id = viewId;
    }

    public StatisticsMode getAutoscaleType() {
        return settings.axes;
    }

    public void setAutoscaleType(StatisticsMode autoAxisType) {
        settings.axes = autoAxisType;
    }

    /**
     * A new draw style needs the cache repainted, so all paths are dropped.
     */
    public void setLineState(DrawMode lineState) {
        this.settings.style = lineState;
        clearAllPaths();
    }

    public Rect getBkRect() {
        return bkRect;
    }

    /**
     * Returns a new rect with top = y maximum and bottom = y minimum, the layout updatePath
     * expects, or null before bindViews.
     */
    public RectF getBounds() {
        if (xAxis != null && yAxis != null) {
            RectF rectF = new RectF((float)xAxis.getRangeMin(), (float)yAxis.getRangeMax(),
                    (float)xAxis.getRangeMax(), (float)yAxis.getRangeMin());
            return rectF;
        }
        return null;
    }

    public void setBounds(RectF bounds) {
        // setRange puts each pair in order, so the rect's own y order does not matter here.
        setRange(bounds.left, bounds.right, bounds.bottom, bounds.top);
    }

    public List<GraphHelper> getHelpers() {
        return settings.traces;
    }

    public DrawMode getLineState() {
        return settings.style;
    }

    public String getTitle() {
        return settings.title;
    }

    /**
     * The helper list and axis state now belong to the given object. Later changes on either side
     * show up in both.
     */
    public void setPersistent(GraphSettings gs) {
        settings = gs;
        if (xAxis != null) {
            xAxis.setPersistent(gs.xAxis);
        }
        if (yAxis != null) {
            yAxis.setPersistent(gs.yAxis);
        }
    }

    public boolean getSetup() {
        return settings.configured;
    }

    public GraphSettings getPersistent() {
        return settings;
    }

    public String getCaption() {
        return settings.caption;
    }

    public void setCaption(String caption) {
        settings.caption = caption;
    }

    public DataColumn2 getBaseColumn() {
        // The base column is the first id on the x axis. It is null before bindViews, when the
        // axis has no column, or when the id no longer resolves.
        if (xAxis == null || xAxis.getColumnIds().isEmpty()) {
            return null;
        }

        return DataWorld.getColumn((String)xAxis.getColumnIds().get(0));
    }

    public String getBoundsUserRight() {
        return xAxis.getRangeMaxUser();
    }

    public String getBoundsUserTop() {
        return yAxis.getRangeMaxUser();
    }

    public String getBoundsUserLeft() {
        return xAxis.getRangeMinUser();
    }

    public String getBoundsUserBottom() {
        return yAxis.getRangeMinUser();
    }

    @Override
    public void setClickable(boolean clickable2) {
        clickable = clickable2;
    }

    public GtmBaseActivity getGtmBaseActivity() {
        // A plain cast: a context that is not a GtmBaseActivity throws ClassCastException.
        return (GtmBaseActivity)getContext();
    }

    public AxisView getXAxis() {
        return xAxis;
    }

    public AxisView getYAxis() {
        return yAxis;
    }

    /**
     * Sets both axis ranges with each pair in order. A zero-width range is widened to
     * GraphUtils.minimumRange centred on the value. Example: left = right = 5 gives 5 − m/2 .. 5 +
     * m/2. All paths are then dropped.
     */
    public void setRange(double left, double right, double bottom, double top) {

        if (xAxis != null) {
            double xMin = Math.min(left, right);
            double xMax = Math.max(left, right);
            if (xMax == xMin) {
                xMax = xMin + (GraphUtils.minimumRange / 2);
                xMin -= GraphUtils.minimumRange / 2;
            }
            xAxis.setRange(xMin, xMax);
        }
        if (yAxis != null) {
            double yMin = Math.min(bottom, top);
            double yMax = Math.max(bottom, top);
            if (yMax == yMin) {
                yMax = yMin + (GraphUtils.minimumRange / 2);
                yMin -= GraphUtils.minimumRange / 2;
            }
            yAxis.setRange(yMin, yMax);
        }
        clearAllPaths();
    }

    /**
     * removeExisting first drops helpers without text. The new helper is then made selected and
     * topmost, and setDirty marks the activity's options menu for update.
     */
    public void addHelper(GraphHelper helper,
                                 boolean removeExisting,
                                 boolean setDirty) {
        if (removeExisting) {
            removeInactiveHelpers();
        }
        // selectHelper removes and re-adds the helper, so it ends up in the list once, at the end.
        settings.traces.add(helper);
        selectHelper(helper);
        invalidate();
        if (setDirty) {
            getGtmBaseActivity().setOptionsMenuDirty(true);
        }
    }

    public void removeHelper(GraphHelper helper) {
        settings.traces.remove(helper);
        invalidate();
    }

    public void removeInactiveHelpers() {
        // Helpers are gathered first and removed afterwards, so the list is not changed while the
        // loop is iterating it.
        List toRemove = new ArrayList();
        for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
            if (!helper.hasText()) {
                toRemove.add(helper);
            }
        }
        for (GraphHelper helper : (List<GraphHelper>) toRemove) {
            removeHelper(helper);
        }

    }

    /**
     * Removes every helper one at a time through removeHelper, working from a copy of the list.
     */
    public void removeAllHelpers() {

        List toRemove = new ArrayList();
        for (GraphHelper helper : (List<GraphHelper>) settings.traces) {
            toRemove.add(helper);
        }
        for (GraphHelper helper : (List<GraphHelper>) toRemove) {
            removeHelper(helper);
        }
    }

}
