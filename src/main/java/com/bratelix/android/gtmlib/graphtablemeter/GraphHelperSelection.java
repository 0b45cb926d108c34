/*
 * Represents a selected x range between two draggable flags, shading it on the graph and
 * optionally showing a curve-fit readout and a statistics panel for the trace columns inside it.
 * Changes to the flags, fit type, column names, statistics toggle, text or locale only set
 * needsRefresh; the next draw then calls updateFits, which rebuilds cached FitEntry objects keyed
 * by column unique id and either fits inline or starts a FitTask. Either flag may lie left of the
 * other, so the min, max, start and end accessors sort them by value. The whole state is written
 * and read back in a fixed field order.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GraphHelperSelection extends GraphHelper {
    private static final Long ZERO = 0L;
    private final Paint paint = new Paint();
    private final StatisticsMeter statsPanel = new StatisticsMeter();
    private final StatisticsSummary statsCalculator = new StatisticsSummary();
    /**
     * Package-visible so FitTask can replace a column's row once its background fit completes.
     */
    final TableMeter fitReadout = new TableMeter();
    @SuppressLint("UseSparseArrays")
    private final HashMap fitsByColumn = new HashMap();
    private EquationType fitType = EquationType.NONE;
    private boolean showStatistics = false;
    private List columnNames = new ArrayList();
    /**
     * Starts true so the first draw computes fits and statistics; draw clears it only after
     * updateFits succeeds.
     */
    private boolean needsRefresh = true;
    private GraphFlag startCursor, endCursor;
    double[] coefficients;     // coefficients passed to the fits
    /**
     * Held per instance. Each instance records the country it last drew with, so every instance
     * sees a country change.
     */
    private String countryCode = "";   // so we can update when the country changes

    /**
     * No-argument form used by copyState; unlike the Context form it adds no default column name
     * and leaves the paint without anti-aliasing.
     */
    public GraphHelperSelection() {
        startCursor = new GraphFlag(this);
        endCursor = new GraphFlag(this);
    }

    public GraphHelperSelection(Context context, double minX, double maxX) {
        super(context);
        columnNames.add("1");
        startCursor = new GraphFlag(this);
        startCursor.setValue(minX);
        endCursor = new GraphFlag(this);
        endCursor.setValue(maxX);
        paint.setAntiAlias(true);
    }

    /**
     * Drops each cached entry whose key matches the unique id of no non-prediction column in the
     * list, so fits for removed traces do not linger.
     */
    private void pruneFits(List columns) {
        for (Iterator iterator = fitsByColumn.entrySet().iterator(); iterator.hasNext();) {
            boolean present = false;
            Map.Entry entry = (Map.Entry)iterator.next();
            for (DataColumn2 column : (Iterable<DataColumn2>)columns) {
                if (!column.isPrediction() && TextUtils.equals((CharSequence)entry.getKey(), column.getUniqueId())) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                iterator.remove();
            }
        }
    }

    private void drawFits(Canvas canvas, GraphView view) {
        if (EquationType.NONE == fitType) return;
        for (DataColumn2 column : (ArrayList<DataColumn2>) view.getTraceColumns()) {
            if (column.isPrediction()) continue;
            FitEntry entry = (FitEntry) fitsByColumn.get(column.getUniqueId());
            // Only entries marked ready are drawn, so a column whose background fit is still
            // running shows no curve yet.
            if (entry == null || entry.fit == null || !entry.ready) {
                continue;
            }
            entry.fit.draw(view, canvas, view.fitLineWidth, column.getFirstIndex());
        }
    }

    private boolean updateFits(GraphView view) {
        onAttach(view);  // ensure that reset has been done on fit(s)
        ArrayList<DataColumn2> traceColumns = view.getTraceColumns();
        DataColumn2 baseColumn = view.getBaseColumn();
        pruneFits(traceColumns);
        Double minX = startValue(view);
        Double maxX = endValue(view);
        // Without both range ends nothing is computed, and returning false keeps needsRefresh set
        // so the next draw tries again.
        if (minX == null || maxX == null) {
            return false;
        }
        if (EquationType.NONE != fitType) {
            // This throwaway fit only supplies the readout's title, subtitle and unit footer; each
            // column keeps its own fit in its FitEntry.
            GraphFitCurve fit = GraphFitCurve.create(view.getContext(), fitType, columnNames);
            fitReadout.setTitle(GraphFitCurve.getName(view.getContext(), fitType));
            fitReadout.setSubtitle(fit.getSubtitle(view.getContext(), fitType));
            fitReadout.setFooter(fit.getUnitLabel(view.getContext(), columnNames));
            // Rows are cleared once here and refilled per column below, so columns not fitted this
            // time leave no stale rows.
            fitReadout.clearRows();
            for (DataColumn2 column : traceColumns) {
                if (column.isPrediction()) continue;
                DataColumn2 base = DataWorld.findBaseColumn(baseColumn, column);
                String uid = column.getUniqueId();
                FitEntry entry = (FitEntry)fitsByColumn.get(uid);
                if (entry == null) {
                    entry = new FitEntry(this, base, column, view.getPersistent().xAxisMode);
                    fitsByColumn.put(uid, entry);
                }
                // The interval is updated on reused entries too, so a moved flag refits the same
                // curve object over the new range.
                entry.left = minX;
                entry.right = maxX;
                if (entry.fit == null) {
                    entry.fit = GraphFitCurve.create(view.getContext(), fitType, columnNames);
                }
                if (entry.fit != null ) {
                    int size = Math.min(base.getValidSize(), column.getValidSize());
                    // Large inputs are fitted on a background task: a calculating row is shown
                    // now, any earlier task for this column is cancelled, and FitTask later fills
                    // in the coefficients and redraws; smaller inputs are fitted inline and marked
                    // ready at once.
                    if (entry.fit.isTooLarge(size)) {
                        fitReadout.putRow(column.getUniqueId(),
                                entry.fit.createCalculatingResult(view.getContext(), column.getFirstIndex()));
                        if (entry.task != null) {
                            entry.task.cancel(true);
                        }
                        entry.task = new FitTask(this, entry, view);
                        entry.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        entry.ready = true;
                        entry.logState();
                        entry.fit.fit(minX, maxX, base, column, coefficients, view.getPersistent().xAxisMode);
                        fitReadout.putRow(column.getUniqueId(),
                                entry.fit.getCoefficientResults(view.getContext(), column.getFirstIndex()));
                    }
                }
            }
        }
        if (showStatistics) {
            statsPanel.setTitle(view.getResources().getString(StringResources.graph_statistics));
            if (minX != null && maxX != null) {
                // In trace mode the width maxX - minX is formatted with the base column's units;
                // otherwise it is a bare number with two decimals, e.g. a range from 3.0 to 7.5
                // gives 4.50.
                if (view.getPersistent().xAxisMode.equals(XAxisMode.X_MODE_TRACE)) {
                    statsPanel.setSubtitle(view.getResources().getString(StringResources.graph_statistics_subtitle,
                            baseColumn.formatWithUnits(view.getContext(), maxX - minX)));
                } else {
                    statsPanel.setSubtitle(view.getResources().getString(StringResources.graph_statistics_subtitle,
                            String.format("%.2f", maxX - minX)));
                }
            }
            statsPanel.clearRows();
            for (DataColumn2 column : traceColumns) {
                if (column.isPrediction()) continue;
                DataColumn2 base = DataWorld.findBaseColumn(baseColumn, column);
                // Statistics are computed inline for every non-prediction column on each refresh,
                // unlike large fits.
                statsCalculator.compute(view.getContext(), minX, maxX, base, column, view.getPersistent().xAxisMode);
                statsPanel.putRow(column.getUniqueId(),
                        statsCalculator.buildTable(view.getGtmBaseActivity(), base, column));
            }
        }
        return true;
    }

    @Override
    public GraphHelper copy() {
        return copyState();
    }

    @Override
    public void setPosition(int y) {
        startCursor.setLabelY(y);
        endCursor.setLabelY(y);
    }

    @Override
    public void appendDescription(Context context, GraphView view, StringBuilder sb) {
        super.appendDescription(context, view, sb);
        if (showStatistics) {
            statsPanel.appendText(view, sb);
        }
        if (EquationType.NONE != fitType) {
            fitReadout.appendText(view, sb);
        }
    }

    @Override
    public void draw(Canvas canvas, GraphView view) {
        Resources res = view.getContext().getResources();
        GraphFlag left = getStartCursor();
        GraphFlag right = getEndCursor();
        // Alignment follows the sorted order on each draw, so dragging one flag past the other
        // also swaps their label alignment.
        left.setAlignRight(true);
        right.setAlignRight(false);
        String country = res.getConfiguration().locale.getCountry();
        if (!TextUtils.equals(countryCode, country)) {
            needsRefresh = true;
            countryCode = country;
        }
        if (needsRefresh) {
            if (updateFits(view)) {
                needsRefresh = false;
            }
        }
        // If the refresh failed because a range end is missing, nothing of this helper is drawn
        // this frame.
        if (!needsRefresh) {
            left.draw(canvas, view, null, isSelected());
            right.draw(canvas, view, null, isSelected());
            drawFits(canvas, view);
            Integer leftX = left.getPixelX(view);
            Integer rightX = right.getPixelX(view);
            int selectId = isSelected() ? ColorResources.graph_helper_selection_selected : ColorResources.graph_helper_selection;
            paint.setColor(res.getColor(selectId));
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0.0f);
            Rect bk = view.getBkRect();
            // A flag with no pixel position falls back to the plot's edge, so the band extends to
            // that side of bk.
            int x1 = (leftX != null) ? leftX : bk.left;
            int x2 = (rightX != null) ? rightX : bk.right;
            canvas.drawRect(x1, bk.top, x2, bk.bottom, paint);
            // The label is drawn at the band's midpoint only when the band overlaps the plot
            // horizontally.
            if (x2 > bk.left && x1 < bk.right) {
                drawText(canvas, view, (x1 + x2) / 2, bk);
            }
        }
    }

    public void setFitType(EquationType fitType) {
        if (this.fitType != fitType) {
            this.fitType = fitType;
            // Cached entries hold fits of the old type, so they are discarded and recreated on the
            // next refresh.
            fitsByColumn.clear();
            onDetach();
        }
    }

    @Override
    public void onAttach(GraphView view) {
        for (DataColumn2 column : (ArrayList<DataColumn2>) view.getTraceColumns()) {
            if (column.isPrediction()) continue;
            FitEntry entry = (FitEntry) fitsByColumn.get(column.getUniqueId());
            if (entry == null || entry.fit == null) continue;
            entry.fit.reset();
        }
    }

    /**
     * Moves both flags by the same world distance, keeping the range width, then requests a
     * refresh.
     */
    public void shiftCursors(GraphView view, double distance) {
        double left = startCursor.getValue();
        startCursor.setValue(left + distance);
        double right = endCursor.getValue();
        endCursor.setValue(right + distance);
        onDetach();
    }

    @Override
    public void onFlagMoved(GraphView view, GraphFlag flag, boolean committed) {
        // A committed move recomputes fits and statistics on the next draw; during a drag only the
        // two label heights are kept in step.
        if (committed) {
            onDetach();
        } else {
            int liveY = flag.getLabelY();
            startCursor.setLabelY(liveY);
            endCursor.setLabelY(liveY);
        }
    }

    @Override
    public void onTap(GtmBaseActivity gtmBaseActivity, GraphView graphView) {
        gtmBaseActivity.showGraphNote(graphView, getKey());
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The field order here must match readFrom: flags, fit type name, statistics flag, stats
        // scroll, column names with their count, fit scroll, then coefficients with their count.
        GraphUtils.writeString(out, "GraphHelperSelection");
        super.write(out);
        GraphUtils.writeLong(out, ZERO);
        startCursor.write(out);
        endCursor.write(out);
        GraphUtils.writeString(out, fitType.toString());
        GraphUtils.writeBoolean(out, showStatistics);
        GraphUtils.writeInt(out, statsPanel.getScrollY());
        GraphUtils.writeInt(out, columnNames.size());
        for (String id : (List<String>)columnNames) {
            GraphUtils.writeString(out, id);
        }
        GraphUtils.writeInt(out, fitReadout.getScrollY());
        // A null coefficient array is written as a count of 0.
        int n = (coefficients != null) ? coefficients.length : 0;
        GraphUtils.writeInt(out, n);
        for (int i = 0; i < n; i++) {
            GraphUtils.writeDouble(out, coefficients[i]);
        }
    }

    @Override
    public boolean isHitAt(double xWorld) {
        double x1 = startCursor.getValue();
        double x2 = endCursor.getValue();
        // Orders the ends so x1 is the larger: start 2 and end 5 are swapped to x1 = 5 and x2 = 2,
        // and any x from 2 to 5 inclusive is a hit.
        if (!(x1 > x2)) {
            double temp = x2;
            x2 = x1;
            x1 = temp;
        }
        return x2 <= xWorld && xWorld <= x1;
    }

    @Override
    public boolean onTouch(GtmBaseActivity gtmBaseActivity, GraphView view, MotionEvent event) {
        boolean consumed = false;
        // The readout panels get touches only when this range overlaps no other range, matching
        // when drawHighlight shows them; after that the flags and finally the generic handler are
        // tried in order.
        if (!view.overlapsOtherRange(this)) {
            if (EquationType.NONE != fitType) {
                consumed = fitReadout.onTouch(gtmBaseActivity, view, event);
            }
            if (!consumed && showStatistics) {
                consumed = statsPanel.onTouch(gtmBaseActivity, view, event);
            }
        }
        if (!consumed) {
            consumed = startCursor.onTouch(gtmBaseActivity, view, event);
            if (!consumed) {
                consumed = endCursor.onTouch(gtmBaseActivity, view, event);
                if (!consumed) {
                    consumed = handleTouch(gtmBaseActivity, view, event);
                }
            }
        }
        return consumed;
    }

    public boolean setColumnNames(List names) {
        // Compares with List.equals, so a list with the same names in the same order counts as
        // unchanged and keeps the cached fits.
        boolean changed = !columnNames.equals(names);
        if (changed) {
            // The caller's list is kept, not copied.
            columnNames = names;
            fitsByColumn.clear();
            onDetach();
        }
        return changed;
    }

    public boolean setCoefficients(double[] coefficients) {
        // Arrays.equals compares content, so passing an equal array returns false; this method
        // does not set needsRefresh.
        boolean changed = !Arrays.equals(this.coefficients, coefficients);
        if (changed) {
            this.coefficients = coefficients;
        }
        return changed;
    }

    /** The drag that created this range has ended: its end flag's move is committed. */
    public void onRelease(GtmBaseActivity gtmBaseActivity, GraphView view) {
        onFlagMoved(view, endCursor, true);
    }

    public Double startValue(GraphView view) {
        GraphFlag flag = getStartCursor();
        return flag.computeValue(view);
    }

    public void setEndValue(double xValue) {
        endCursor.setValue(xValue);
        onDetach();
    }

    /**
     * Only sets the statistics panel's scroll position to the argument.
     */
    public void setStatsPrecision(int axisWidthPixels) {
        statsPanel.setScrollY(axisWidthPixels);
    }

    @Override
    public void drawHighlight(Canvas canvas, GraphView view) {
        Integer leftPixelX = getStartCursor().getPixelX(view);
        Integer rightPixelX = getEndCursor().getPixelX(view);
        statsPanel.setSource(this);
        fitReadout.setSource(this);
        if (!view.overlapsOtherRange(this)) {
            // The statistics panel is tied to the start flag and the fit readout to the end flag,
            // each drawn only when that flag has a pixel position.
            if (showStatistics && leftPixelX != null) {
                statsPanel.draw(canvas, view, getStartCursor(), false, getFlagColor());
            }
            if (EquationType.NONE != fitType && rightPixelX != null) {
                fitReadout.draw(canvas, view, getEndCursor(), true, getFlagColor());
            }
        }
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        // skip the value that write() stores as ZERO
        GraphUtils.readLong(in);
        startCursor.read(in);
        endCursor.read(in);
        // EquationType.valueOf throws IllegalArgumentException if the stored name matches no
        // constant.
        fitType = EquationType.valueOf(GraphUtils.readString(in));
        showStatistics = GraphUtils.readBoolean(in);
        int statsScrollY = GraphUtils.readInt(in);
        statsPanel.setScrollY(statsScrollY);
        int nCols = GraphUtils.readInt(in);
        // Clears the current list in place; after copyState this list is also the original's,
        // since copies share it.
        columnNames.clear();
        for (int i = 0; i < nCols; i++) {
            columnNames.add(GraphUtils.readString(in));
        }
        int fitScrollY = GraphUtils.readInt(in);
        fitReadout.setScrollY(fitScrollY);
        int n = GraphUtils.readInt(in);
        // A count of 0 leaves coefficients as they were, since a null array was written that way.
        if (n > 0) {
            coefficients = new double[n];
            for (int i = 0; i < n; i++) {
                coefficients[i] = GraphUtils.readDouble(in);
            }
        }
    }

    public void setShowStatistics(boolean showStatistics) {
        if (this.showStatistics != showStatistics) {
            this.showStatistics = showStatistics;
            needsRefresh = true;
        }
    }

    public Double endValue(GraphView view) {
        GraphFlag flag = getEndCursor();
        return flag.computeValue(view);
    }

    /**
     * Only sets the fit readout's scroll position to the argument.
     */
    public void setFitPrecision(int fitPrecision) {
        fitReadout.setScrollY(fitPrecision);
    }

    @Override
    public void onTextChanged(String key) {
        needsRefresh = true;
    }

    @Override
    public void onDetach() {
        needsRefresh = true;
    }

    @Override
    public boolean hasText() {
        return true;
    }

    public double[] getCoefficients() {
        return coefficients;
    }

    public EquationType getFitType() {
        return fitType;
    }

    public boolean isShowStatistics() {
        return showStatistics;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public double getMinValue() {
        double left = startCursor.getValue();
        double right = endCursor.getValue();
        // Returns the smaller flag value, e.g. start 8 and end 3 give 3.
        return (left <= right) ? left : right;
    }

    public double getMaxValue() {
        double left = startCursor.getValue();
        double right = endCursor.getValue();
        return (left <= right) ? right : left;
    }

    public GraphFlag getStartCursor() {
        // On equal values the start flag counts as the start, so getStartCursor and getEndCursor
        // never return the same flag.
        return startCursor.getValue() <= endCursor.getValue() ? startCursor
                : endCursor;
    }

    public GraphFlag getEndCursor() {
        return startCursor.getValue() <= endCursor.getValue() ? endCursor
                : startCursor;
    }

    public GraphHelperSelection copyState() {
        // Builds a fresh helper with needsRefresh still true, so the copy has no cached fits and
        // computes its own on first draw.
        GraphHelperSelection result = new GraphHelperSelection();
        result.startCursor = startCursor.copyWith(result);
        result.endCursor = endCursor.copyWith(result);
        result.fitType = fitType;
        result.showStatistics = showStatistics;
        result.statsPanel.setScrollY(statsPanel.getScrollY());
        // The name list is shared by reference with this helper, while the coefficients are
        // copied.
        result.columnNames = columnNames;
        result.fitReadout.setScrollY(fitReadout.getScrollY());
        if (coefficients != null) {
            result.coefficients = Arrays.copyOf(coefficients, coefficients.length);
        }
        return result;
    }
}
