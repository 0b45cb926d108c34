/*
 * Builds the drawable point path for one trace on a background thread, then hands it to a graph
 * view on the UI thread. The background step looks up the base and trace columns by id and builds
 * the path from them. The UI step stores the result in the target view under the trace id. The
 * path field carries the result from one step to the other.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

class CreatePathTask extends AsyncTask<Void, Void, Void> {
    final GraphView view;
    private PointSeries path;
    private final GraphView targetView;
    private final String baseId;
    private final String traceId;
    private final RectF bounds;
    private final Rect clipRect;

    public CreatePathTask(GraphView graphView, GraphView fvg, String baseColumnId, String traceColumnId, RectF r, Rect clipRect) {
        this.view = graphView;
        this.targetView = fvg;
        this.baseId = baseColumnId;
        this.traceId = traceColumnId;
        this.bounds = r;
        this.clipRect = clipRect;
    }

    /**
     * If either id no longer resolves, only a log line is written and path stays null, so
     * deliverPath still passes null to the target view.
     */
    protected Void buildPath(Void... ignoreme) {
        DataColumn2 baseColumn = DataWorld.getColumn(baseId);
        DataColumn2 column = DataWorld.getColumn(traceId);
        if ((baseColumn != null) && (column != null)) {
            // The x axis mode comes from the target view, while the point size comes from the view
            // the task was created for.
            path = GraphView.createPath(baseColumn, column, targetView.getPersistent().xAxisMode, bounds, clipRect, view.getPointSize());
        } else {
            LogSettings.logString(LogCategory.GraphView, null, "Bad columns in CreatePathAsyncTask baseId: " + baseId + " traceId " + traceId);
        }
        return (null);
    }

    protected void deliverPath(final Void ignoreme) {
        targetView.putPath(traceId, path);
    }


    @Override
    protected Void doInBackground(Void... params) {
        return buildPath(params);
    }

    @Override
    protected void onPostExecute(Void ignoreme) {
        deliverPath(ignoreme);
    }

}
