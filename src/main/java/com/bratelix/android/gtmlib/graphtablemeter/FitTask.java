/*
 * Runs one FitEntry's curve fit off the UI thread for GraphHelperSelection when the data is too
 * large to fit inline. onPreExecute clears ready and shows a calculating row, doInBackground fits
 * the entry's left-to-right interval, and onPostExecute marks the entry ready, replaces the row
 * with the coefficients and redraws the view.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.AsyncTask;

class FitTask extends AsyncTask<Void, Void, Long> {
    final GraphHelperSelection owner;
    private final FitEntry entry;
    private final GraphView view;

    public FitTask(GraphHelperSelection graphHelperSelection, FitEntry entry, GraphView view) {
        owner = graphHelperSelection;
        this.entry = entry;
        this.view = view;
    }

    protected Long computeFit(Void ... params) {
        entry.logState();
        entry.fit.fit(entry.left, entry.right, entry.baseColumn, entry.traceColumn,
                owner.coefficients, view.getPersistent().xAxisMode);
        return 0L;
    }

    /**
     * AsyncTask skips onPostExecute for a task cancelled by a later refresh, so a superseded fit
     * never overwrites its row.
     */
    protected void applyFit(Long result) {
        entry.ready = true;
        owner.fitReadout.putRow(entry.traceColumn.getUniqueId(),
                entry.fit.getCoefficientResults(view.getContext(), entry.traceColumn.getFirstIndex()));
        view.invalidate();
    }

    @Override
    protected Long doInBackground(Void... params) {
        return computeFit(params);
    }

    @Override
    protected void onPostExecute(Long result) {
        applyFit(result);
    }

    @Override
    protected void onPreExecute() {
        entry.ready = false;
        owner.fitReadout.putRow(entry.traceColumn.getUniqueId(),
                entry.fit.createCalculatingResult(view.getContext(), entry.traceColumn.getFirstIndex()));
    }
}
