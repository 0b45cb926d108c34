/*
 * Base for the activity's graph and table executives: subclasses build their views, receive
 * lifecycle and data events, and redraw through the abstract refresh. Most hooks are empty here.
 * onResume, onTextEvent, onNamedEvent and onTextChanged call refresh, while onPairEvent and
 * onFlagEvent do not. The class also renders a thumbnail of the graphs into a bitmap, picks an
 * export file in Downloads and builds a FileProvider share URI. The static strokePaint is shared
 * by all instances, and each thumbnail draw resets its width and color.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.bratelix.android.gtmlib.DimenResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.sensor.SensorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class GraphTableExecutive {
    // shared paint used to draw the traces of thumbnails
    static Paint strokePaint = new Paint();

    /**
     * Host activity; spanFor, getThumbnail, getExportFile and getShareUri all dereference it.
     */
    public GtmBaseActivity activity;
    protected ViewGroup container;

    public abstract void initViews();


    public void onCreate() {

    }

    public void onEnable(boolean enabled) {

    }

    public abstract void onStart();

    public void onStop() {

    }

    /**
     * Resuming redraws the current data through the subclass's refresh.
     */
    public void onResume() {
        refresh();
    }

    public void onPause() {

    }


    public void onDestroy() {

    }

    public void onItemEvent(int pos, DrawMode modeIn) {
    }


    public void onSave() {

    }

    public void onLoad() {

    }

    public void onClear() {
    }

    public void onReset() {

    }

    public void onShow() {

    }

    public void onHide() {

    }

    public void onFocus() {

    }

    public void onBlur() {

    }

    public void onSelect() {

    }

    public void onClose() {

    }

    public abstract void onUpdate();

    public void onSwitch(boolean on) {
    }

    public void onConfigChanged(Configuration newConfig) {
    }

    public XAxisMode getXAxisMode() {
        return null;
    }

    public void spanFor(DisplayMode mode) {
        activity.invalidateOptionsMenu();
        // Returns screen rotation to the sensor after the options menu is marked for rebuilding.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public void onColumnChanged(DataColumn2 column, int outputCount, boolean removed) {
    }


    public void onTextEvent(String text) {
        refresh();
    }

    public void onPairEvent(String textFirst, String textSecond) {
        // don't refresh here
    }

    public void onNamedEvent(String name, int row) {
        refresh();
    }

    public void onFlagEvent(boolean timestampOrDataFlow) {
        // don't refresh here
    }

    public void onTextChanged(String text) {
        refresh();
    }

    public abstract void refresh();

    public void setXMode(XAxisMode xAxisMode) {
    }

    public int traceCount(GraphView displayedGraph) {
        return 0;
    }


    public GraphView getGraph(int selectedGraphIndex) {
        return null;
    }

    /**
     * Number of graphs for a display mode. GRAPH_3 gives 3, GRAPH_2 gives 2, and GRAPH_1 and TABLE
     * give 1; null or any other mode gives 0.
     */
    public int spanCount(DisplayMode tab) {
        if (tab != null)
            switch (tab) {
                case GRAPH_3:
                    return 3;
                case GRAPH_2:
                    return 2;
                case GRAPH_1:
                case TABLE:
                    return 1;
            }
        return 0;
    }

    /**
     * Draws every non-prediction trace of each graph into a bitmap the size of a grid button, one
     * horizontal strip per graph. With useDisplayedBounds the graph's current viewport is used;
     * otherwise bounds are fitted to the data. If the bitmap allocation itself runs out of memory,
     * the result is null; a later OOM returns the partly drawn bitmap.
     */
    public Bitmap getThumbnail(boolean useDisplayedBounds) {

        Bitmap bitmap = null;

        DisplayMode defaultMode;
        try {
            Resources r = activity.getResources();
            int thumbnailWidth = r.getDimensionPixelSize(DimenResources.experiment_gridview_button_width);
            int thumbnailHeight = r.getDimensionPixelSize(DimenResources.experiment_gridview_button_height);
            int traceWidth = r.getDimensionPixelSize(DimenResources.experiment_thumbnail_trace_width);

            strokePaint.setStrokeWidth(traceWidth);

            bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);

            GraphTableMeter gtm = activity.getGraphExecutive();

            defaultMode = DataWorld.getDefaultGraphMode();
            // max(1, ...) keeps the division below from being by zero when the default mode gives
            // 0. Example: a 300 px tall thumbnail in GRAPH_3 gets strips 100 px high at tops 0,
            // 100 and 200.
            int spanCount = Math.max(1, gtm.spanCount(defaultMode));
            int height = thumbnailHeight / spanCount;

            // each graph is drawn into its own horizontal strip of the bitmap
            int top = 0;
            for (int i = 0; i < spanCount; i++, top += height) {
                GraphView displayedGraph = gtm.getGraph(i);

                List<DataColumn2> traceColumns = displayedGraph.getTraceColumns();
                DataColumn2 baseColumn = displayedGraph.getBaseColumn();
                // A graph with no traces, no base column or no valid base values leaves its strip
                // blank.
                if (traceColumns.size() == 0 || baseColumn == null || baseColumn.getValidSize() <= 0)
                    continue;

                RectF graphBounds;
                if (useDisplayedBounds)
                    graphBounds = displayedGraph.getBounds();
                else
                    graphBounds = GraphUtils.computeDataBounds(traceColumns, baseColumn, gtm.getXAxisMode());

                if (graphBounds == null)
                    continue;

                Rect thumbBounds = new Rect(0, top, bitmap.getWidth() - 1, top + height);
                // Each trace is plotted against the base column DataWorld pairs with it, in the
                // trace's own color, mapped from graphBounds into this strip.
                for (DataColumn2 yColumn : traceColumns) {
                    if (yColumn.isPrediction())
                        continue;

                    DataColumn2 xColumn = DataWorld.findBaseColumn(baseColumn, yColumn);
                    PointSeries nodes = GraphView.createPath(xColumn, yColumn, displayedGraph.getPersistent().xAxisMode, graphBounds, thumbBounds, displayedGraph.getPointSize());

                    GraphTableExecutive.strokePaint.setColor(yColumn.getColor());

                    nodes.draw(c, strokePaint, displayedGraph.getLineState());
                }

            }

        } catch (java.lang.OutOfMemoryError e) {
            // Only requests a collection and logs; execution falls through to return whatever
            // bitmap exists, possibly null.
            System.gc();
            Log.e("GtmExecutive", "OOM in getThumbnailBitmap");
        }
        return bitmap;

    }

    // returns a file in Downloads whose name is not yet used by another file with this extension
    protected File getExportFile(String extension) {
        // The base name is the saved export name, or the app's email name when none is saved.
        SharedPreferences prefs = activity.getSharedPreferences("shared_preferences_for_gaa", Context.MODE_PRIVATE);
        String startName = prefs.getString("arg_save_db_file_to_disk_as", "");
        if (TextUtils.isEmpty(startName))
            startName = activity.getString(StringResources.gaa_app_name_for_email);

        File picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        picturesFolder.mkdirs();

        File file = null;

        // list() returns null when the folder cannot be read, and then the method returns null.
        // Only names sharing the extension are collected, without it: for a.csv and b.png with
        // extension csv, only a is passed to makeUnique.
        String[] filenames = picturesFolder.list();
        if (filenames != null) {
            ArrayList<String> otherNames = new ArrayList<>();
            for (String filename : filenames) {
                int dotIndex = filename.lastIndexOf(".");
                if (TextUtils.equals(extension, filename.substring(dotIndex + 1)))
                    otherNames.add(filename.substring(0, dotIndex));
            }
            String name = SensorUtils.makeUnique(otherNames, startName, true);
            file = new File(picturesFolder, name + "." + extension);
        }

        return file;
    }

    // the content URI through which the app's FileProvider shares an export file
    protected Uri getShareUri(File file) {
        // The authority is the package name plus .fileprovider, which must match the provider
        // declared for the app; getUriForFile throws IllegalArgumentException for a file outside
        // that provider's configured paths.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // GraphTableMeter is labelled graph exec, GraphTableController tabl exec, and any other
        // subclass other exec.
        if (this instanceof GraphTableMeter)
            sb.append("graph exec");
        else if (this instanceof GraphTableController)
            sb.append("tabl exec");
        else
            sb.append("other exec");

        return "GtmExecutive" + "{" + sb.toString() + "}";
    }
}
