/*
 * Holds a graph's display settings (style, axis modes, labels, saved axis state and the helper
 * list) and copies or serializes them. writeTo and readFrom share one fixed field order that
 * starts with a format version. A new field must go into both methods at the same position, and
 * readFrom must still accept streams from older versions.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GraphSettings {
    public DrawMode style;
    public SavedState xAxis;
    public SavedState yAxis;
    public StatisticsMode axes;
    public XAxisMode xAxisMode;
    public boolean showPoints;
    public ArrayList traces;
    public String xLabel;
    public String yLabel;
    public String title;
    /** The graph view this belongs to, its caption, and whether it has been set up once. */
    public String id;
    public String caption = "";
    public boolean configured;

    /**
     * Written first by writeTo; readFrom compares the stored value against 1 to decide whether the
     * axes and x axis mode strings are present.
     */
    private static final long version = 1L;

    public GraphSettings() {
        this.title = "";
        this.xLabel = "";
        this.yLabel = "";
        style = DrawMode.LINES;;
        traces = new ArrayList<GraphHelper>();
        axes =  StatisticsMode.BOTH;
        xAxisMode =  XAxisMode.X_MODE_TRACE;
        xAxis = new SavedState();
        yAxis = new SavedState();
    }

    /**
     * Fills a fresh list with each helper's copy(), so the two objects never share the list
     * itself; id, caption and configured are not copied.
     */
    public void copyFrom(GraphSettings uds) {
        title = uds.title;
        xLabel = uds.xLabel;
        yLabel = uds.yLabel;
        style = uds.style;
        traces = new ArrayList<GraphHelper>();
        for (GraphHelper helper : (ArrayList<GraphHelper>) uds.traces) {
            traces.add(helper.copy());
        }
        axes = uds.axes;
        xAxisMode = uds.xAxisMode;
        showPoints = uds.showPoints;
        xAxis.copyFrom(uds.xAxis);
        yAxis.copyFrom(uds.yAxis);
    }

    public void readFrom(DataInputStream dis) throws IOException {
        long d = GraphUtils.readLong( dis);
        title = GraphUtils.readString(dis);
        xLabel = GraphUtils.readString(dis);
        yLabel = GraphUtils.readString(dis);
        // valueOf throws IllegalArgumentException if the stored name matches no constant; the same
        // holds for the later enum reads.
        style = DrawMode.valueOf(GraphUtils.readString(dis));
        // The existing list is emptied in place rather than replaced, unlike copyFrom.
        traces.clear();
        int ntraces = GraphUtils.readInt(dis);
        for (int i = 0; i < ntraces; i++) {
            GraphHelper helper = GraphHelper.readHelper(dis);
            traces.add(helper);
        }
        // Streams written with a version below 1 lack the axes and x axis mode strings. Then axes
        // keeps its current value and the x axis mode falls back to trace mode.
        if ( 1 <= d ) {
            axes = StatisticsMode.valueOf(GraphUtils.readString(dis));
            xAxisMode = XAxisMode.valueOf(GraphUtils.readString(dis));
        } else {
            xAxisMode = XAxisMode.X_MODE_TRACE;
        }
        showPoints = GraphUtils.readBoolean(dis);
        xAxis.readFrom(dis);
        yAxis.readFrom(dis);
    }

    public void writeTo(DataOutputStream dos) throws IOException {
        GraphUtils.writeLong(dos, version);
        GraphUtils.writeString(dos, title);
        GraphUtils.writeString(dos, xLabel);
        GraphUtils.writeString(dos, yLabel);
        GraphUtils.writeString(dos, style.toString());
        GraphUtils.writeInt(dos, traces.size());
        for (GraphHelper helper : (ArrayList<GraphHelper>) traces) {
            helper.write(dos);
        }
        GraphUtils.writeString(dos, axes.toString());
        GraphUtils.writeString(dos, xAxisMode.toString());
        GraphUtils.writeBoolean(dos, showPoints);
        xAxis.writeTo(dos);
        yAxis.writeTo(dos);
    }
}
