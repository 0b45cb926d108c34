/*
 * Holds the state of one fit to graphed data: the fit curve, the left and right bounds, a started
 * flag and the fixed task mode. logFit writes these to the log.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.util.Log;

/** For fitting to graphed data */
public class GraphFitInfo {
    GraphFitInfo(GwCalibrationDialogFragment owner, XAxisMode whichTask) {
        this.owner = owner;
        started = false;
        task = whichTask;
    }
    final GwCalibrationDialogFragment owner;
    GraphFitCurve fit;
    double left;
    double right;
    boolean started;
    final XAxisMode task;

    public void logFit() {
        // fit must be set before this is called, because its class is read.
        Log.i("GraphFitWithInfo", "base  fit " + String.valueOf(fit.getClass()) + " left " + left + " right " + right + "task null ");
    }
}
