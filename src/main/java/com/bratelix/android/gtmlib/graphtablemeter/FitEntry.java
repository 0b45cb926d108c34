package com.bratelix.android.gtmlib.graphtablemeter;

import android.util.Log;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;

/**
 * Per-trace fit state owned by a GraphHelperSelection and stored under the trace's unique id.
 */
class FitEntry {

    /**
     * False while a background fit is pending, so drawFits skips this entry.
     */
    boolean ready;                  // fit has been computed and in the meter
    GraphFitCurve fit;       // most recent fit computed or being computed
    final DataColumn2 baseColumn;       // columns we derived the following data from
    final DataColumn2 traceColumn;
    double left, right;             // interval these computations are based on
    final XAxisMode mode;

    // asynchronous threading
    FitTask task;

    final GraphHelperSelection owner;

    FitEntry(
            GraphHelperSelection owner_,
            DataColumn2 baseColumn_,
            DataColumn2 traceColumn_,
            XAxisMode mode_
    ) {
        owner = owner_;
        this.ready = false;
        this.baseColumn = baseColumn_;
        this.traceColumn = traceColumn_;
        this.mode = mode_;
    }

    /**
     * Requires fit to be non-null, because its class is logged.
     */
    public void logState() {
        Log.i("GraphFitWithInfo", "base " + this.baseColumn.getDisplayName() +
                " trace " + this.traceColumn.getDisplayName() +
                " fit " + this.fit.getClass() +
                " left " + this.left +
                " right " + this.right +
                " task ");
    }
}
