/*
 * Lays out a table pane and up to three graph panes in one activity layout, along with a tabbed
 * drawer that lists the columns a graph can plot. The activity calls the lifecycle and data hooks
 * (onShow, onNamedEvent, onSave and the rest). Each hook re-lays out the panes, updates graph
 * traces or bounds, and usually ends in refresh, which redraws graph 0 and the TableView. State
 * shared across hooks lives in fields: graphInactive picks table-only or table-and-graph layout,
 * yAxisDrawerOpen picks split or full layout, selectedGraph marks prediction editing, and
 * editColumn/editRow name the cell under the floating editor. initViews has to run before the
 * other hooks, because it sets the container that every view lookup goes through.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.SortKey;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

// Manages the table and the graphs, including the tabbed Y axis drawer.
public class GraphTableController extends GraphTableExecutive {
    /**
     * Container layout ids of the three graphs, indexed by graph number; getGraphContainer
     * resolves them inside the container, so the index must be 0 to 2.
     */
    private static final int[] graphLayoutIds = {R.id.graph1_top_layout,
            R.id.graph2_top_layout, R.id.graph3_top_layout};
    /**
     * Tab titles and tab content ids share one index order, so the constructor and initViews pair
     * tab i with graph i and with adapters[i].
     */
    public static final int[] graphNameIds = {R.string.graph1, R.string.graph2, R.string.graph3};
    public static final int[] tabIds = {R.id.tab1, R.id.tab2, R.id.tab3};
    /**
     * Separator shown above each graph. Index 0 holds 0 instead of a view id, and spanFor checks
     * the lookup result for null before using it.
     */
    private static final int[] separatorIds = {0, R.id.graph1_2_separator,
            R.id.graph2_3_separator};
    /**
     * Most loops here run while index < firstIndex+1, so with 0 here they visit graph 0 alone.
     */
    private final int firstIndex = 0;
    private final int secondIndex = 1;
    /**
     * Number of graph containers, drawer tabs and drawer adapters; each of those arrays is sized
     * or walked with this count.
     */
    private final int graphCount = 3;
    /**
     * One drawer list adapter per graph. Each starts empty in the constructor and is rebuilt by
     * refreshGraphColumns.
     */
    private final YAxisDrawerAdapter2[] adapters = new YAxisDrawerAdapter2[graphCount];

    /**
     * Set by showPredictionForGraph and cleared by onSwitch; onSelect uses it directly as a graph
     * index, so it must hold a real index there.
     */
    private int selectedGraph = -1; // graph being edited for predictions, or -1
    /**
     * Set by onEnable and consumed once by spanFor, which autoscales each laid-out graph and then
     * clears it.
     */
    private boolean pendingRefresh = false;
    // When set, the table takes the whole layout and the graphs are not laid out.
    boolean graphInactive = true;

    // Set when a graph update has been scheduled.
    public boolean pendingUpdate = false;
    // Set by TableView while the user touches or scrolls it; the refresh poller then stops
    // scrolling to the newest row. A new layout (startRefreshTimer) clears both.
    boolean touching;
    boolean userScrolling;
    // The refresh poller started last; TableView stops it when touched.
    ConnectionPoller drawer;
    /**
     * Flipped only by toggleYAxisDrawer, apart from onSave forcing it false. updateLayout reads it
     * to choose split panes over the full table-and-graph layout.
     */
    boolean yAxisDrawerOpen;
    /**
     * Row and column of the cell under the floating editor, set by startCellEdit and read by
     * commitCellEdit, positionCellEditor and getEditorPosition.
     */
    int editRow;
    int editColumn;

    /**
     * Builds one empty drawer adapter per graph and binds it to the list inside that graph's
     * drawer tab. The tabs are looked up through the activity here, because container is set only
     * later by initViews.
     */
    public GraphTableController(GtmBaseActivity activity) {
        super();
        this.activity = activity;
        for (int index = 0; index < graphCount; index++) {
            ViewGroup main = activity.findViewById(R.id.main_table_layout);
            ViewGroup tab = main.findViewById(tabIds[index]);
            ListView view = tab.findViewById(R.id.drawer_list);
            List<YAxisItem2> objects = new ArrayList<>();
            adapters[index] = new YAxisDrawerAdapter2(this, activity, objects);
            view.setAdapter(adapters[index]);
            // Touches on each drawer list go to a BackButton listener built with this controller
            // and the activity.
            view.setOnTouchListener(new BackButton(this, activity));
        }
    }

    // Start our timer to refresh the table and graph.
    private void startRefreshTimer() {
        // Yield the CPU to other threads, then refresh the table and graph periodically.
        Thread.yield();
        // Each call builds a new repeating timer whose listener is a new ConnectionPoller. drawer
        // is replaced with the newest poller, which is the one TableView stops when touched.
        final RepeatingTimer refreshTimer = new RepeatingTimer(100, true);
        // Clearing both flags lets the new poller resume scrolling to the newest row until the
        // user touches or scrolls the table again.
        touching = false;
        userScrolling = false;
        drawer = new ConnectionPoller(this, refreshTimer);
        refreshTimer.setListener(drawer);
        refreshTimer.start();
    }

    /**
     * A non-full layout gives the table weight 1 and the graph frame weight 0. The table then
     * fills the parent, and isGraphVisible reports false because it tests that weight.
     */
    private void resetTableLayout() {
        layoutTableAndGraph(false);
    }

    // Lay out the table and graph while the Y axis drawer is open.
    private void layoutSplitPanes() {
        // The table gets weight 0 with a zero size along the parent's orientation, and the graph
        // frame gets weight 1 of a sum of 1. The graph frame therefore takes all the space and the
        // table collapses; in portrait, for example, the table's height becomes 0.
        final TableView tableView = container.findViewById(R.id.table);
        final View graphView = container.findViewById(R.id.table_graph_frame);

        LinearLayout parent = (LinearLayout) tableView.getParent();

        int tableWidth, tableHeight, graphWidth, graphHeight;
        // Landscape puts the panes side by side and shares width through weights; portrait stacks
        // them and shares height.
        if (activity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            parent.setOrientation(LinearLayout.HORIZONTAL);
            tableWidth = 0;
            graphWidth = 0;
            tableHeight = graphHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            parent.setOrientation(LinearLayout.VERTICAL);
            tableWidth = graphWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            tableHeight = graphHeight = 0;
        }
        parent.setWeightSum(1);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(tableWidth, tableHeight, 0);
        tableView.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(graphWidth, graphHeight, 1);
        graphView.setLayoutParams(params);
    }

    // Close the Y axis drawer if it is open.
    final void hideYAxisDrawer() {
        // Safe to call repeatedly: it toggles only when the drawer is open, so the drawer always
        // ends up closed.
        if (yAxisDrawerOpen) {
            toggleYAxisDrawer();
        }
    }

    /**
     * Opening makes each tab's prediction button match the x axis mode and rebuilds each tab's
     * column list, then selects tab 0. Both directions re-lay out the panes and shift the graph
     * area by the drawer's width.
     */
    final void toggleYAxisDrawer() {
        yAxisDrawerOpen = !yAxisDrawerOpen;

        final TabHost host = container.findViewById(R.id.y_axis_drawer_tabhost);

        if (yAxisDrawerOpen) {
            for (int i = 0; i < graphCount; i++) {
                ViewGroup parent = host.findViewById(tabIds[i]);
                View button = parent.findViewById(R.id.tab_prediction_button);
                // Predictions need a real x column, so in row-number x mode the prediction button
                // is removed from layout.
                if (getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM)) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.VISIBLE);
                }

                TabWidget tabWidget = host.getTabWidget();
                View child = tabWidget.getChildTabViewAt(i);
                child.setVisibility(View.VISIBLE);
                // Each tab's list is rebuilt every time the drawer opens, so columns added while
                // it was closed appear.
                refreshGraphColumns(i);
            }

            // After every tab header was made visible, headers 1 and 2 are hidden again, leaving
            // only the first tab reachable; setCurrentTab(0) selects it.
            for (int i=1; i < graphCount; i++) {
                host.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
            }
            host.setCurrentTab(0);
        }

        // Shift the graphs by the drawer's width while it is open.
        Resources resources = activity.getResources();
        // The graph_tab_width dimension is in pixels; closing sets the margin to 0 so the shift is
        // undone.
        int margin = resources.getDimensionPixelSize(R.dimen.graph_tab_width);

        if (!yAxisDrawerOpen) {
            margin = 0;
        }
        host.setVisibility(yAxisDrawerOpen ? View.VISIBLE : View.GONE);
        // When the drawer closes, the full table-and-graph layout is restored in graph mode, and
        // the table-only layout otherwise.
        if (yAxisDrawerOpen) layoutSplitPanes();
        else  layoutTableAndGraph(graphInactive ? false : true);
        View view = container.findViewById(R.id.all_graphs_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // A positive left margin with a matching negative right margin moves the graph area right
        // without shrinking it. For example, with a 200 px drawer the margins are 200 and -200.
        params.setMargins(margin, 0, -margin, 0);
        view.setLayoutParams(params);
    }

    // Grow the graph's bounds so its traces fit; the bounds never shrink here.
    private void autoscaleTraceBounds() {
        // Works on graph 0 only. For each trace it grows bottom, top and right to fit the data and
        // writes the bounds back only when an edge moved outward.
        for (int index = 0; index < firstIndex+1; index++) {
            final GraphView graphView = getGraph(index);
            Double defaultLeft;
            Double defaultRight;
            Double defaultTop;
            Double defaultBottom;
            switch (index) {
                case 1:
                    defaultBottom = DataSource.resetBottom;
                    defaultTop = DataSource.resetTop;
                    break;
                case 2:
                    defaultLeft = DataSource.resetLeft;
                    defaultRight = DataSource.resetRight;
                    break;
                default:
                    defaultBottom = DataSource.boundBottom;
                    defaultTop = DataSource.boundTop;
                    break;
            }
            // A graph without a base column has nothing to scale against and is skipped.
            DataColumn2 baseColumn = graphView.getBaseColumn();
            if (baseColumn == null) continue;

            // Graphs autoscaled with MEAN_WINDOW keep their bottom edge for non-HRM traces; only
            // top and right can grow for them.
            boolean isBoyle = graphView.getAutoscaleType() == StatisticsMode.MEAN_WINDOW;
            baseColumn = graphView.getBaseColumn();
            final List<DataColumn2> traceColumns = graphView.getTraceColumns();
            if (traceColumns == null || traceColumns.isEmpty()) continue;
            for (DataColumn2 traceColumn : traceColumns) {
                // Each trace starts from the graph's current bounds, so a graph shared by several
                // traces is compared trace by trace.
                RectF originalRect = graphView.getBounds();
                RectF newRect = new RectF(originalRect);
                // If the base or the trace has no valid samples, newRect stays equal to the
                // original and the check at the end leaves the bounds alone.
                if (baseColumn == null || baseColumn.getValidSize() <= 0 || traceColumn == null
                        || traceColumn.getValidSize() <= 0) {
                } else {
                    // Get the lows and highs for the axis columns.
                    Double guess = DataWorld.minValue(traceColumn, baseColumn);
                    newRect.set(originalRect);
                    if (traceColumn.isHrmSource()) {
                        Double average = traceColumn.getAverage();
                        // HRM traces keep a band around their average. For example, with a minimum
                        // of 60 and an average of 80, bottom = min(55, max(30, 0)) = 30. The max
                        // with 0 keeps that band from going negative.
                        newRect.bottom =
                                Math.min(guess.floatValue() - 5, Math.max(average.floatValue() - 50,
                                        0));
                    } else if (!isBoyle && guess != null && guess < originalRect.bottom) {
                        // Other traces lower the bottom only when their minimum falls below it,
                        // and leave a margin of 10 under it.
                        newRect.bottom = guess.floatValue() - 10;
                    }

                    guess = GraphUtils.computeBound(getXAxisMode(), false, traceColumn,
                            baseColumn);
                    if (traceColumn.isHrmSource()) {
                        Double average = traceColumn.getAverage();
                        // For HRM traces the top is at least 50 above the average. For example, a
                        // maximum of 120 with an average of 80 gives max(125, 130) = 130.
                        newRect.top = Math.max(guess.floatValue() + 5,
                                average.floatValue() + 50);
                    } else {
                        if (guess != null && guess > originalRect.top) {
                            newRect.top = guess.floatValue() + 10;
                        }
                    }

                    guess = GraphUtils.computeBound(getXAxisMode(), true, baseColumn,
                            traceColumn);
                    if (guess != null && guess > originalRect.right) {
                        // The right edge is rounded up to the next multiple of boundRight. For
                        // example, a guess of 125 with a step of 60 gives (2 + 1) * 60 = 180; an
                        // exact 120 also gives 180.
                        int elaboratedGuess = ((int) (guess / DataSource.boundRight.intValue()) + 1)
                                * DataSource.boundRight.intValue();
                        newRect.right = elaboratedGuess;
                    }
                }
                // Only outward growth is applied, so this method never shrinks a graph.
                if (newRect.right > originalRect.right || newRect.left < originalRect.left
                        || newRect.top > originalRect.top ||
                        newRect.bottom < originalRect.bottom) {
                    graphView.setBounds(newRect);
                }
            }
        }
    }

    /**
     * True only while a graph is being edited for predictions.
     */
    final boolean hasSelectedGraph() {
        return selectedGraph >= 0;
    }

    /**
     * Removes the column's trace if the graph already has it, and adds it otherwise. The second
     * argument to addTraceColumn is true only when not collecting.
     */
    void toggleColumnOnGraph(int index, String id) {
        ViewGroup layout = getGraphContainer(index);
        GraphView graphView = (GraphView) getGraph(index);
        DataColumn2 column = DataWorld.getColumn(id);
        if (graphView.hasTrace(column.getUniqueId())) {
            graphView.removeTraceColumn(column);
        } else {
            graphView.addTraceColumn(column, !activity.isCollecting());
        }
        // After any trace change, the hint state is updated with false and true.
        activity.setHintState(false, true);
    }

    // Make the axes line up.
    private boolean alignAxes(ViewGroup parent) {
        // Pads the y axis by the title's height at the top and by the x axis label plus the x axis
        // at the bottom, so both axes start at the plot area.
        TextView title = parent.findViewById(R.id.title);
        AxisView xAxis = parent.findViewById(R.id.x_axis);
        AxisView yAxis = parent.findViewById(R.id.y_axis);
        TextView xAxisLabel = parent.findViewById(R.id.x_axis_label);
        Integer topPadding =  title.getHeight();
        int x_height = xAxis.getHeight();
        int bottomPadding = xAxisLabel.getHeight() + x_height;
        // The non-short-circuit | makes sure both axes get their offsets. The result is true when
        // either changed, and onStop then refreshes.
        return yAxis.setOffsets(topPadding, bottomPadding) | xAxis.setOffsets(null,
                xAxis.getPaddingRight());
    }

    /**
     * Enters prediction editing for one graph: the drawer is toggled, the other graphs are hidden,
     * the prediction bar is shown, and the action mode's name editor is bound to the graph's
     * prediction column.
     */
    void showPredictionForGraph(int index, String columnId) {
        toggleYAxisDrawer();
        ViewGroup layout = getGraphContainer(index);
        GraphView graphView = getGraph(index);

        // Hide all of the other graphs.
        final int spanCount = spanCount(DataWorld.getGraphMode());
        // Only graphs within the current graph mode's span are hidden. onSwitch makes the same
        // span visible again when prediction editing ends.
        for (int i = 0; i < spanCount; i++) {
            if (i != index) {
                getGraphContainer(i).setVisibility(View.GONE);
            }
        }
        selectedGraph = index;
        container.findViewById(R.id.graph_prediction_layout).setVisibility(View.VISIBLE);

        Toast toast = Toast.makeText(activity,
                activity.getString(R.string.graph_predictions_toast), Toast.LENGTH_SHORT);
        toast.show();
        // startPredictionMode comes before the action mode's custom view is read below, so the
        // prediction name editor exists when it is looked up.
        activity.startPredictionMode();
        // The editor starts with the prediction column's current name; NameWatcher receives the
        // same column to follow later edits.
        DataColumn2 prediction = graphView.getOrCreatePrediction(columnId);
        View predictionView = activity.getActionMode().getCustomView();
        final EditText editText = predictionView.findViewById(R.id.prediction_name_edit);
        editText.setText(prediction.getColumnName());
        editText.addTextChangedListener(new NameWatcher(this, prediction));
    }

    // Remove the data set's columns from the graph.
    private void addColumnsOfCategory(String categoryId) {
        // Removes every column of the given data set from graph 0's traces. onSwitch calls this
        // before deleting the set, so no trace still points at a removed column.
        DataSet set = DataWorld.findDataSet(categoryId);
        List<String> ids = set.copyColumnIds();
        for (int index = 0; index < firstIndex+1; index++) {
            GraphView graphView = (GraphView) getGraph(index);
            for (String id : ids) {
                graphView.removeTraceColumn(DataWorld.getColumn(id));
            }
        }
    }

    /**
     * Binds one graph container's views to its GraphView and wires the axis label and test helper
     * buttons to listeners that carry the graph index.
     */
    private void setupGraphView(int index) {
        ViewGroup layout = getGraphContainer(index);
        final GraphView graphView = getGraph(index);

        DataWorld.getGraph(0);

        graphView.bindViews(layout);
        graphView.setPersistent(DataWorld.getGraph(index));
        // The view id is the index as text ("0", "1", "2"). refreshGraphColumns matches prediction
        // columns against it, so each prediction is listed only on its own graph.
        graphView.setViewId(index + "");
        TextView xLabel = layout.findViewById(R.id.x_axis_label);
        // Tapping the x axis label opens a mode choice for this graph index; the y axis label uses
        // a touch listener instead.
        xLabel.setOnClickListener(new ModeButtonClickListener(this, index));
        VerticalTextView yLabel = layout.findViewById(R.id.y_axis_label);
        yLabel.setOnTouchListener(new GraphMenuListener(this, activity));

        // Hook up the automated test helper buttons.
        final Button selectorButton =
                layout.findViewById(R.id.graph_automated_test_create_helper_button);
        selectorButton.setOnClickListener(new UnitsClickListener(this, index));

        final Button scaleButton =
                layout.findViewById(R.id.graph_automated_test_select_helper_button);
        scaleButton.setOnClickListener(new ModeClickListener(this, index));

        final Button regressionButton =
                layout.findViewById(R.id.graph_automated_test_display_helper_info_button);
        regressionButton.setOnClickListener(new ScaleClickListener(this, index));
    }

    // Lay out the table and graph: side by side in landscape, stacked in portrait.
    private void layoutTableAndGraph(boolean isFullLayout) {
        // Sets weights for the table and the graph frame. Note that the table receives graphWeight
        // and the graph frame receives tableWeight.
        final TableView tableView = (TableView) container.findViewById(R.id.table);
        final View graphView = container.findViewById(R.id.table_graph_frame);

        LinearLayout parent = (LinearLayout) tableView.getParent();
        int tableWidth, tableHeight, graphWidth, graphHeight;
        if (activity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            parent.setOrientation(LinearLayout.HORIZONTAL);
            tableWidth = 0;
            tableHeight = graphHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            graphWidth = 0;
        } else {
            parent.setOrientation(LinearLayout.VERTICAL);
            tableWidth = graphWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            tableHeight = graphHeight = 0;
        }
        int cumWeight;
        int tableWeight;
        int graphWeight;
        // A non-full layout gives the table weight 1 and the graph frame 0, the same table-only
        // layout that resetTableLayout asks for.
        if (!isFullLayout) {
            cumWeight = 1;
            tableWeight = 0;
            graphWeight = 1;
        } else {
            if (activity.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Full landscape weights come from the display size. At 1920x1080 the table gets
                // 1080 and the graph frame 1920, out of a sum of 3000.
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                tableWeight = metrics.widthPixels;
                graphWeight = metrics.heightPixels;
                cumWeight = tableWeight + graphWeight;
            } else {
                // Full portrait splits the height evenly, 1 to 1, out of a sum of 2.
                tableWeight = 1;
                graphWeight = 1;
                cumWeight = 2;
            }
        }
        parent.setWeightSum(cumWeight);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(tableWidth, tableHeight, graphWeight);
        tableView.setLayoutParams(params);
        params = new LinearLayout.LayoutParams(graphWidth, graphHeight, tableWeight);
        graphView.setLayoutParams(params);
    }

    /**
     * Like the other clipboard edits below, this ends with refreshTable(true), which clears the
     * selection and finishes the action mode.
     */
    public void cut() {
        TableView tableView = container.findViewById(R.id.table);
        tableView.copyToClipboard();
        tableView.deleteSelection();
        refreshTable(true);
    }

    public void copy() {
        TableView tableView = container.findViewById(R.id.table);
        tableView.copyToClipboard();
        refreshTable(true);
    }

    public void paste() {
        TableView tableView = container.findViewById(R.id.table);
        // Paste and insert differ only in the flag passed to pasteFromClipboard: false here, true
        // in insert.
        tableView.pasteFromClipboard(false);
        refreshTable(true);
    }

    public void insert() {
        TableView tableView = container.findViewById(R.id.table);
        tableView.pasteFromClipboard(true);
        refreshTable(true);
    }

    public void delete() {
        TableView tableView = container.findViewById(R.id.table);
        tableView.deleteSelection();
        refreshTable(true);
    }

    /**
     * Cut is offered only when the TableView reports the current selection as editable.
     */
    public boolean isCutEnabled() {
        final TableView tableView = container.findViewById(R.id.table);
        return tableView.isSelectionEditable();
    }

    public boolean isAddColumnEnabled() {
        final TableView tableView = container.findViewById(R.id.table);
        return tableView.isSelectingColumns();
    }

    public boolean isAddRowEnabled() {
        final TableView tableView = container.findViewById(R.id.table);
        return tableView.isSelectingRows();
    }

    /**
     * Moves the visible editor back over the cell at editColumn and editRow, using the point the
     * TableView gives for that cell.
     */
    public void positionCellEditor() {
        final TableView tableView = container.findViewById(R.id.table);
        final EditText editor = container.findViewById(R.id.table_cell_editview);
        Point point = tableView.getCellPoint(editColumn, editRow);
        editor.setX(point.x);
        editor.setY(point.y);
    }

    public boolean isCellEditorVisible() {
        final EditText editor = container.findViewById(R.id.table_cell_editview);
        return editor.getVisibility() == View.VISIBLE;
    }

    /**
     * Autoscales graph 0, passing whether collection is running.
     */
    public void applyAutoscale() {
        for (int i = 0; i < firstIndex+1; i++) {
            getGraph(i).autoscale(activity.isCollecting(), false);
        }
    }

    /**
     * All four must hold: graph mode, collection running, table-graph view shown, and event
     * collection mode.
     */
    public boolean canPredict() {
        return !graphInactive && activity.isCollecting() && activity.isTableGraphView() &&
                DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);
    }

    public boolean isEventMode() {
        return activity.isCollecting() && DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);
    }

    /**
     * Returns a point of (column, row) for the edited cell, or null when the editor is hidden.
     */
    public Point getEditorPosition() {
        Point point = null;
        final EditText editor = container.findViewById(R.id.table_cell_editview);
        if (editor.getVisibility() == View.VISIBLE) {
            point = new Point(editColumn, editRow);
        }
        return point;
    }

    public int getEditRow() {
        return editRow;
    }

    /**
     * Editing needs no connected sensor and a data source that is not remote.
     */
    public boolean canEdit() {
        return !activity.isSensorConnected() && !activity.getDataSource().isRemoteSource();
    }

    /**
     * Reads the name field of the action mode's custom view, so it expects an action mode to be
     * active; its window token is used to hide the soft keyboard.
     */
    public void hideKeyboard() {
        View predictionView = activity.getActionMode().getCustomView();
        // If the keyboard is there, put it away.
        EditText editText = predictionView.findViewById(R.id.prediction_name_edit);
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Every graph container holds its GraphView under the same id, so only the container id
     * changes with the index.
     */
    @Override
    public GraphView getGraph(int index) {
        ViewGroup layout = getGraphContainer(index);
        return (GraphView) layout.findViewById(R.id.graph);
    }

    /**
     * Sets the container, builds the drawer's three tabs, wires the graphs and tab buttons, and
     * attaches listeners to the floating cell editor.
     */
    @Override
    public void initViews() {
        container = (ViewGroup) activity.findViewById(R.id.main_table_layout);
        final TableView tableView = container.findViewById(R.id.table);
        TabHost host = container.findViewById(R.id.y_axis_drawer_tabhost);
        // When the layout has no drawer tab host, the tab and graph setup is skipped and only the
        // cell editor is wired.
        if (host != null) {
            // A TabHost found by id needs setup() before addTab can be called.
            host.setup();
            for (int index = 0; index < graphCount; index++) {
                String tabName = activity.getString(graphNameIds[index]);
                TabHost.TabSpec spec = host.newTabSpec(tabName);
                spec.setContent(tabIds[index]);
                spec.setIndicator(tabName, null);
                host.addTab(spec);
            }

            // Both button loops cover tab 0 alone, matching the graph-0-only loops elsewhere.
            for (int index = 0; index < firstIndex+1; index++) {
                ViewGroup parent = host.findViewById(tabIds[index]);
                View button = parent.findViewById(R.id.tab_options_button);
                button.setOnClickListener(new ModeSelectListener(this, index));
            }

            // In row-number x mode the prediction button is hidden and gets no click listener;
            // toggleYAxisDrawer later updates only its visibility.
            for (int index = 0; index < firstIndex+1; index++) {
                ViewGroup parent = host.findViewById(tabIds[index]);
                View button = parent.findViewById(R.id.tab_prediction_button);
                if (getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM)) {
                    button.setVisibility(View.GONE);
                } else {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new ItemClickListener(this, index));
                }
            }

            // Every graph in the layout is bound to its axes, also those the table view keeps
            // hidden, since any laid-out GraphView resets its axes on a size change.
            for (int index = 0; index < graphCount; index++) {
                setupGraphView(index);
            }
        }

        final SmartEditText editText = container.findViewById(R.id.table_cell_editview);
        // The decimal separator watcher is added only outside event mode.
        if (!DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
            editText.addTextChangedListener(new DecimalSeparatorWatcher2(editText));
        }

        editText.setOnEditorActionListener(new TableEditorListener(this, tableView));
        editText.setOnLongClickListener(new TableViewLongClickListener(this, tableView));
        editText.setOnFocusChangeListener(new EditTextFocusListener(this, editText));
    }

    /**
     * Rather than scrolling now, stores the column and row in the TableView's pending scroll
     * fields.
     */
    public void setTableSelection(int column, int row) {
        getTableView().pendingColumnScroll = column;
        getTableView().pendingRowScroll = row;
    }

    /**
     * Applies the draw mode to every GraphView inside the given graph's container, then rebuilds
     * graph 0's drawer list if the drawer is open.
     */
    @Override
    public void onItemEvent(int graphIndex, DrawMode mode) {
        ViewGroup layout = getGraphContainer(graphIndex);
        List<View> viewList = GraphUtils.findAllViews(layout);
        for (View child : viewList) {
            if (child instanceof GraphView) {
                GraphView view = (GraphView) child;
                view.setLineState(mode);
            }
        }
        if (yAxisDrawerOpen) {
            refreshGraphColumns(firstIndex);
        }
    }

    /**
     * When the graph is visible, the table's cached sizes are marked dirty and its layout snapshot
     * reset before updateLayout, so the new configuration is re-measured. A refresh follows in
     * every case.
     */
    @Override
    public void onConfigChanged(Configuration config) {
        if (isGraphVisible()) {
            TableView tableView = getTableView();
            tableView.sizesDirty = true;
            tableView.layoutSnapshot.reset();
            updateLayout();
        }
        refresh();
    }

    /**
     * Opens the floating editor over a table cell, sized to the cell and filled with the cell's
     * current text, and brings up the keyboard.
     */
    public void startCellEdit(Point cellLocation, Point cellSize, int column, int row) {
        // During live collection from a non-manual source no editor is opened; any open edit is
        // committed and closed instead.
        if (!activity.getDataSource().isManual() && activity.isCollecting()) {
            commitCellEdit(true);
        } else {
            SmartEditText editText = container.findViewById(R.id.table_cell_editview);
            editColumn = column;
            editRow = row;
            editText.setVisibility(View.VISIBLE);
            editText.setX(cellLocation.x);
            editText.setY(cellLocation.y);
            // The table position is mapped to a column id through getColumnNameAt, and that column
            // configures the editor.
            DataColumn2 baseColumn = DataWorld.getColumn(getColumnNameAt(column));
            baseColumn.setupEditor(activity, editText, false);
            // Rows past the column's data start out empty.
            String name = row < baseColumn.getValidSize()
                    ? baseColumn.getCellText(activity, row) : "";
            // For example, a column with 5 valid values edited at row 7 gets an empty editor.
            editText.setText(name);
            editText.setWidth(cellSize.x);
            editText.setHeight(cellSize.y);
            editText.requestFocus();
            editText.selectAll();
            // Give the table the full layout while editing.
            if (isGraphMode() && isGraphVisible()) {
                // Editing switches to the table-only layout so the table has room for the editor
                // and keyboard.
                resetTableLayout();
            }
            InputMethodManager manager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks for the soft keyboard even though focus was requested from code.
            manager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Re-lays out for a graph mode. Any cell edit is committed first, and the refresh poller is
     * restarted afterwards.
     */
    @Override
    public void spanFor(DisplayMode graphMode) {
        // The open edit is committed and closed before the layout changes under it.
        commitCellEdit(true);
        // Resize the panes when the keyboard shows.
        Window window = activity.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        updateLayout();
        // In table-only mode the graph panes are left alone and only the timer restarts.
        if (graphInactive) {
            startRefreshTimer();
        } else {
            // With firstIndex at 0 only graph 0 is handled, so every visibility test below
            // evaluates to visible.
            for (int index = 0; index < firstIndex+1; index++) {
                View graphContainer = getGraphContainer(index);
                graphContainer.setVisibility(index < firstIndex+1 ? View.VISIBLE : View.GONE);
                View separator = container.findViewById(separatorIds[index]);
                if (separator != null) {
                    separator.setVisibility(index < firstIndex+1 ? View.VISIBLE : View.GONE);
                }
                GraphView graphView = getGraph(index);
                // The graph's persistent setup in DataWorld is created only once, the first time
                // the graph is laid out.
                if (index < firstIndex+1 && !graphView.getSetup()) {
                    DataWorld.setupGraph(index);
                }
                // A refresh asked for by onEnable autoscales here once; pendingRefresh is cleared
                // after the loop.
                if (pendingRefresh) {
                    graphView.autoscale(activity.isCollecting(), false);
                }
                graphView.resetAxes();
                // Axes are reset on every layout, and autoscaleOnRelease is turned off for the
                // graph.
                graphView.autoscaleOnRelease = false;
            }
            pendingRefresh = false;

            // If the graph layout changed, close the Y axis drawer.
            if (graphMode != DataWorld.getGraphMode()) {
                // The graphMode argument differs from DataWorld's current mode, so the drawer's
                // tab lists no longer match.
                hideYAxisDrawer();
            }

            // Restarts the refresh poller for the new layout.
            startRefreshTimer();
        }
        refresh();
    }

    /**
     * Titles are measured again before the column's width is recalculated, since the width takes
     * the title into account.
     */
    public void updateColumnLayout(DataColumn2 column) {
        TableView tableView = container.findViewById(R.id.table);
        tableView.measureTitles();
        tableView.updateColumnWidth(column, null);
    }

    // Set a new base column for the graph and refresh its column list.
    @Override
    public void onColumnChanged(DataColumn2 baseColumn, int graphIndex, boolean isGuided) {
        // Helpers and cached paths belonged to the old base column, so they are dropped. The
        // drawer list is rebuilt, and the graph container is invalidated so it redraws.
        final GraphView graphView = getGraph(graphIndex);
        graphView.setBaseColumn(baseColumn, isGuided);
        graphView.removeAllHelpers();
        refreshGraphColumns(graphIndex);
        ViewGroup layout = getGraphContainer(graphIndex);
        layout.invalidate();
        graphView.clearAllPaths();
    }

    /**
     * Stores the mode on graph 0's persistent settings only; getXAxisMode reads the same field.
     */
    @Override
    public void setXMode(XAxisMode type) {
        for (int i = 0; i < firstIndex+1; i++) {
            GraphView graphView = getGraph(i);
            graphView.getPersistent().xAxisMode = type;
        }
    }

    /**
     * Clears the cached path for the column on the graphs, then rebuilds each drawer list that
     * does not yet list that column.
     */
    @Override
    public void onTextEvent(String textId) {
        if (isGraphVisible()) {
            List<View> viewList = GraphUtils.findAllViews(container);
            // With the drawer open, every GraphView in the container is cleared, including hidden
            // ones; otherwise only graph 0 is cleared.
            if (yAxisDrawerOpen) {
                for (View child : viewList) {
                    if (child instanceof GraphView) {
                        GraphView view = (GraphView) child;
                        if (yAxisDrawerOpen)
                            view.clearTracePath(textId);
                    }
                }
            } else {
                for (int i = 0; i < firstIndex+1; i++) {
                    final GraphView graphView = getGraph(i);
                    graphView.clearTracePath(textId);
                }
            }
            // If we're showing our columns in the y axis drawer, update them with this new
            // column.
            if (yAxisDrawerOpen) {
                // The adapter is searched linearly by column id, and the list is rebuilt only when
                // the id is missing, so repeated events for a listed column cost no rebuild.
                for (int index = 0; index < firstIndex+1; index++) {
                    // Look for the item.
                    int size = adapters[index].getCount();
                    boolean found = false;
                    for (int i = 0; i < size; i++) {
                        YAxisItem2 item = (YAxisItem2) adapters[index].getItem(i);
                        if (TextUtils.equals(item.columnId, textId)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        refreshGraphColumns(index);
                    }
                }
            }
        }
    }

    /**
     * Handles new data for a column: scrolls the table for live sources, extends trace paths from
     * recentIndex, rescales, and refreshes.
     */
    @Override
    public void onNamedEvent(String colId, int recentIndex) {
        final DataSet dataSet = DataWorld.getActiveDataSet();
        // Without an active data set, or for a column not in any set, nothing is scrolled, drawn
        // or refreshed.
        if (dataSet == null) {
            return;
        }
        final TableView tableView = container.findViewById(R.id.table);
        final DataColumn2 column = DataWorld.getColumn(colId);
        if (column.getDataSetId() == null) {
            return;
        }
        // Only live sources (not remote, manual or file) scroll to the next column position.
        if (!activity.getDataSource().isRemoteSource() &&
                !activity.getDataSource().isManual() &&
                !activity.getDataSource().isFile()) {
            tableView.scrollToColumn(DataWorld.getNextColumnPosition());
        }

        if (isGraphVisible()) {
            List<View> viewList = GraphUtils.findAllViews(container);
            // As in onTextEvent, an open drawer updates every GraphView in the container, and a
            // closed one updates graph 0 alone.
            if (yAxisDrawerOpen) {
                for (View child : viewList) {
                    if (child instanceof GraphView) {
                        GraphView view = (GraphView) child;
                        if (yAxisDrawerOpen)
                            view.updateTracePath(colId, recentIndex);
                    }
                }
            } else {
                for (int i = 0; i < firstIndex+1; i++) {
                    final GraphView graphView = getGraph(i);
                    graphView.updateTracePath(colId, recentIndex);
                }
            }

            // Both operands are the same call. When not collecting, autoscaleTraceBounds grows
            // bounds to fit; while collecting, applyAutoscale rescales graph 0.
            boolean autoscale = activity.isCollecting() || activity.isCollecting();
            if (!autoscale) {
                autoscaleTraceBounds();
            } else if (activity.isCollecting()) {
                applyAutoscale();
            }
        }
        refresh();
    }

    /**
     * Lets each visible graph, graph 0 here, adjust its bounds for the base and trace column pair.
     */
    @Override
    public void onPairEvent(String baseId, String traceId) {
        if (isGraphVisible()) {
            for (int index = 0; index < firstIndex+1; index++) {
                GraphView graphView = getGraph(index);
                graphView.adjustBoundsForColumn(baseId, traceId);
            }
        }
    }

    /**
     * Redraws graph 0 and the table. It is skipped only when a sensor is connected and another
     * executive is current.
     */
    @Override
    public void refresh() {
        if (!activity.isSensorConnected() || activity.getCurrentExecutive() instanceof
                GraphTableController) {
            if (isGraphVisible()) {
                for (int i = 0; i < firstIndex+1; i++) {
                    final GraphView graphView = getGraph(i);
                    graphView.refresh3();
                    graphView.updateTitle();
                    final ViewGroup layout = getGraphContainer(i);
                    layout.invalidate();
                }
            }
            refreshTableView();
        }
    }

    // Rebuild the Y axis drawer's column list for a graph, with a header before each data
    // set's columns. Predictions are only listed on the graph they belong to.
    public void refreshGraphColumns(int graphIndex) {
        // The drawer list for the graph is rebuilt from scratch on every call, so all items must
        // come from the loop below.
        ViewGroup parent = getGraphContainer(graphIndex);
        GraphView graphView = parent.findViewById(R.id.graph);
        // Fall back to the first column when the graph has no base column yet.
        DataColumn2 baseColumn = graphView.getBaseColumn();
        // With no columns at all the base stays null, and setBasePair below receives null.
        if (baseColumn == null) {
            List<String> keys = DataWorld.getColumnIdsSorted();
            if (!keys.isEmpty()) {
                baseColumn =
                        DataWorld.getColumn(keys.get(0));
                graphView.setBaseColumn(baseColumn, false);
                graphView.refresh3();
            }
        }
        adapters[graphIndex].clear();

        // Data sets are listed in timestamp order, as returned with true.
        List<SortKey> sorted = DataWorld.getDataSetsByTimestamp(true);
        boolean initial = true;
        for (SortKey key : sorted) {
            DataSet set = DataWorld.findDataSet(key.getKey());
            // This equals initial || !set.allColumnsHaveData(): the first set always gets a
            // header, and so does any set whose columns lack data.
            boolean needsHeader = !(!initial &&
                    set.allColumnsHaveData());
            List<String> columnIds = set.copyColumnIds();
            for (String columnId : columnIds) {
                DataColumn2 column = DataWorld.getColumn(columnId);
                // Prediction x columns are never offered as y axes.
                boolean mightUse = !column.isPredictionX();
                if (mightUse && column.isPrediction()) {
                    mightUse = TextUtils.equals(column.getViewId(), graphView.getViewId());
                }
                if (mightUse) {
                    if (needsHeader) {
                        // The header shows the set's name only when not all its columns have rows;
                        // otherwise its text is empty. A set lacking data sets initial back to
                        // true, so the set after it also gets a header.
                        String placeholder = "";
                        if (set.allColumnsHaveData()) {
                            placeholder = "";
                            initial = false;
                        } else if (!set.allColumnsHaveRows()) {
                            placeholder = set.getName();
                            initial = true;
                        }
                        if (!set.allColumnsHaveData()) {
                            initial = true;
                        }
                        // Header items carry an empty column id, which is how onTextEvent's search
                        // tells them apart from column items.
                        adapters[graphIndex].add(new YAxisItem2(this,"",
                                placeholder));
                        needsHeader = false;
                    }
                    // Only one header is added per set, placed before its first listed column; a
                    // set with no listable columns adds nothing.
                    adapters[graphIndex].add(new YAxisItem2(this, column.getUniqueId(), ""));
                }
            }
        }
        // The base column, graph index and change notice are applied after the list is filled.
        adapters[graphIndex].setBasePair(baseColumn);
        adapters[graphIndex].setGraphIndex(graphIndex);
        adapters[graphIndex].notifyDataSetChanged();
    }

    /**
     * pendingUpdate stays true until onTableDrawn reports a table draw. The refresh runs before
     * the timer starts.
     */
    public void scheduleUpdate(final String baseId, final int graphIndex) {
        pendingUpdate = true;
        final RepeatingTimer refreshTimer = new RepeatingTimer(200, false);
        refreshTimer.setListener(new TimedStepCallback(this, baseId, graphIndex, refreshTimer));
        refresh();
        refreshTimer.start();
    }

    // Map a table column position to the id of the column shown there.
    public String getColumnNameAt(int position) {
        // Splits a flat table position by the active set's column count. For example, with 3
        // columns, position 7 gives data set order 7 / 3 = 2 and column position 7 % 3 = 1. The
        // active set must have at least one column, since integer modulo by zero throws
        // ArithmeticException.
        final DataSet dataSet = DataWorld.getActiveDataSet();

        String graphColumnId = null;
        if (dataSet != null) {
            int count = dataSet.getColumnCount();
            int colIndex = position % count;
            int setColIndex = position / count;
            DataSet dataSetAtIndex = null;
            for (DataSet d : DataWorld.getDataSets()) {
                // Data sets are matched by their order value, not by their place in the list.
                if (setColIndex == d.getOrder()) {
                    dataSetAtIndex = d;
                    break;
                }
            }
            if (dataSetAtIndex != null) {
                DataColumn2 colAtIndex = null;
                for (String id : dataSetAtIndex.copyColumnIds()) {
                    DataColumn2 col = DataWorld.getColumn(id);
                    if (col.getPosition() == colIndex) {
                        colAtIndex = col;
                        break;
                    }
                }
                if (colAtIndex != null) {
                    graphColumnId = colAtIndex.getUniqueId();
                } else {
                    Log.w("INDEX", "column not in candidate data set!");
                }
            } else {
                Log.w("INDEX", "no candidate data set!");
            }
        }
        // Null when there is no active set, no set has that order, or no column has that position;
        // the last two are also logged.
        return graphColumnId;
    }

    @Override
    public void onStart() {
        final TableView tableView = container.findViewById(R.id.table);
    }

    /**
     * If prediction editing is active, it restores the hidden graphs, drops data sets left with
     * only predictions, and leaves prediction mode.
     */
    @Override
    public void onSwitch(boolean calledFromMenu) {
        int i;
        if (hasSelectedGraph()) {
            final GraphView graphView = getGraph(selectedGraph);
            selectedGraph = -1;
            final int spanCount = spanCount(DataWorld.getGraphMode());
            for (i = 0; i < spanCount; i++) {
                ViewGroup layout = getGraphContainer(i);
                layout.setVisibility(View.VISIBLE);
            }
            // Set ids are collected first and removed after the loop, so DataWorld's set list is
            // not modified while it is being iterated.
            List<String> removeList = new ArrayList<String>();
            for (DataSet set : DataWorld.getDataSets()) {
                boolean foundPrediction = false;
                boolean foundDataColumn = false;
                List<String> columnIds = set.copyColumnIds();
                for (String id : columnIds) {
                    DataColumn2 column = DataWorld.getColumn(id);
                    if (column.isPrediction()) {
                        foundPrediction = true;
                    }
                    if (column.getValidSize() > 0) {
                        foundDataColumn = true;
                    }
                }
                // Drop data sets that hold a prediction but no collected data.
                if (foundPrediction && !foundDataColumn) {
                    removeList.add(set.getId());
                }
            }
            for (String removeSetId : removeList) {
                addColumnsOfCategory(removeSetId);
                DataWorld.removeDataSet(removeSetId);
            }
            // Prediction mode is exited on the graph captured before selectedGraph was reset.
            graphView.exitPredictionMode();
            container.findViewById(R.id.graph_prediction_layout).setVisibility(View.GONE);
            hideKeyboard();
            // The action mode is finished here only when the switch came from the menu.
            if (calledFromMenu) { this.activity.finishActionMode(); }
        }
    }

    /**
     * Valid indexes are 0 to 2, the length of graphLayoutIds.
     */
    public ViewGroup getGraphContainer(int index) {
        return container.findViewById(graphLayoutIds[index]);
    }

    /**
     * Refreshes only when the table shows a meter row, then defers to the base class.
     */
    @Override
    public void onResume() {
        final TableView tableView = container.findViewById(R.id.table);
        if (!tableView.meterStyle.equals(RowSection.NONE)) {
            refresh();
        }

        super.onResume();
    }

    public void onCategoryChanged(String categoryId) {
        return;
    }

    /**
     * The flag takes effect the next time spanFor lays out the graphs.
     */
    @Override
    public void onEnable(boolean isEnabled) {
        pendingRefresh = isEnabled;
    }

    /**
     * Saves the open cell edit and closes the editor before the activity pauses.
     */
    @Override
    public void onPause() {
        commitCellEdit(true);
    }

    /**
     * The set with order 0 scrolls straight to column 0. Other sets store the next column position
     * as a pending scroll, and the row scroll is always left pending.
     */
    public void ensureLatestVisible(int row) {
        final DataSet dataSet = DataWorld.getActiveDataSet();
        final TableView tableView = getTableView();
        if (dataSet.getOrder() == 0) {
            tableView.scrollToColumn(0);
        } else {
            int nextColumn = DataWorld.getNextColumnPosition();
            tableView.pendingColumnScroll = nextColumn;
            LogSettings.log(LogCategory.Regression, null, "ensuring latest visible with col 2 show " + nextColumn + " and row " + row);
        }
        tableView.pendingRowScroll = row;
    }

    /**
     * Only stores the flag; updateLayout or spanFor apply it.
     */
    public void setGraphInactive(boolean inactive) {
        graphInactive = inactive;
    }

    /**
     * Re-aligns the axes of graph 0 and refreshes once if any offset changed.
     */
    @Override
    public void onStop() {
        if (activity.getCurrentExecutive() instanceof GraphTableController) {
            boolean changed = false;
            for (int i = 0; i < firstIndex+1; i++) {
                ViewGroup graphContainer = getGraphContainer(i);
                changed |= alignAxes(graphContainer);
            }
            if (changed) {
                refresh();
            }
        }
    }

    /**
     * Writes the editor's text into the edited cell and, when close is true, hides the editor and
     * the keyboard. It is synchronized so two commits cannot write the same edit.
     */
    public synchronized void commitCellEdit(boolean close) {
        if (isCellEditorVisible()) {
            SmartEditText editText = container.findViewById(R.id.table_cell_editview);
            // A back press may already have dismissed the keyboard; toggling again would reopen
            // it, so the toggle is skipped then.
            if (close) {
                // Don't toggle soft input if we've already processed editing after a
                // back press.
                InputMethodManager manager =
                        (InputMethodManager) activity.getSystemService(Activity
                        .INPUT_METHOD_SERVICE);
                editText.getWindowToken();
                if (! editText.backPressed) {
                    manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
                editText.setVisibility(View.GONE);
            }
            TableView tableView = container.findViewById(R.id.table);
            String colName = editText.getText().toString();
            // parseValue fills value.value from the text; outside event mode the cell value then
            // depends on whether that succeeded.
            NamedValue value = new NamedValue(colName, null);
            GraphUtils.parseValue(value);
            // Text longer than 60 characters is not written to the cell, though the editor has
            // already been hidden if close was set.
            if (colName.length() <= 60) {
                // Outside event mode, text that validates to no value leaves the cell empty.
                if (! DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {
                    tableView.setCellValue(editColumn, editRow, value.value == null ? "" : colName, false);
                } else {
                    tableView.setCellValue(editColumn, editRow, colName, false);
                }
                // The executives are told the id of the edited column, not its table position.
                colName = getColumnNameAt(editColumn);
                activity.notifyExecutivesColumn(colName);
                refresh();
            }
        }
    }

    /**
     * Clears the table selection and, when asked, finishes the action mode.
     */
    public void refreshTable(boolean cancelActionMode) {
        final TableView tableView = container.findViewById(R.id.table);
        tableView.clearSelection();
        if (cancelActionMode) {
            activity.finishActionMode();
        }
    }

    /**
     * Frees the bitmaps of every GraphView in the container and commits any open edit.
     */
    @Override
    public void onCreate() {
        final List<View> viewList = GraphUtils.findAllViews(container);
        for (View view : viewList) {
            if (view instanceof GraphView) {
                GraphView graphView = (GraphView) view;
                graphView.recycleBitmaps();
            }
        }
        commitCellEdit(true);
    }

    /**
     * While collecting in graph mode, the drawer flag is forced false and then toggled twice. The
     * drawer opens, rebuilding its lists, and closes again.
     */
    @Override
    public void onSave() {
        if (!graphInactive) {
            if (activity.isCollecting()) {
                yAxisDrawerOpen = false;
                // Open and close the drawer again to rebuild its column lists.
                toggleYAxisDrawer();
                toggleYAxisDrawer();
            }
        }
        refresh();
    }

    /**
     * Commits the edit, closes the drawer in graph mode, switches to table-only mode, and clears
     * the selection.
     */
    @Override
    public void onLoad() {
        SmartEditText editText = container.findViewById(R.id.table_cell_editview);
        commitCellEdit(true);
        if (!graphInactive) {
            hideYAxisDrawer();
        }
        graphInactive = true;
        refreshTable(true);
    }

    /**
     * Toggling and then hiding always leaves the drawer closed. If it was closed, it opens,
     * rebuilding its lists, and closes; if it was open, the toggle closes it and the hide does
     * nothing.
     */
    @Override
    public void onClear() {
        toggleYAxisDrawer();
        hideYAxisDrawer();
        final RectF rect = DataSource.getBounds();
        final GraphView graphView = getGraph(firstIndex);
        graphView.setBounds(rect);
    }

    /**
     * Any open edit is committed and closed before the reset.
     */
    @Override
    public void onReset() {
        commitCellEdit(true);
    }

    /**
     * In graph mode it closes the drawer and clears graph 0's helpers, then re-lays out and
     * prepares the table before the base class shows it.
     */
    @Override
    public void onShow() {
        if (isGraphMode() && isGraphVisible()) {
            hideYAxisDrawer();
            for (int index = 0; index < firstIndex+1; index++) {
                final GraphView graphView = getGraph(index);
                graphView.clearHelpers();

                // Traces are reset only when nothing is collecting and the data source is
                // inactive, so live traces survive showing the view again.
                if (!activity.isCollecting() && !activity.getDataSource()
                        .isActive()) {
                    graphView.resetTraces();
                }
            }
        }

        final TableView tableView = container.findViewById(R.id.table);
        updateLayout();
        Resources resources = activity.getResources();
        // The keep row background is reset to the default drawable each time the view is shown.
        tableView.keepBackground = resources.getDrawable(R.drawable.table_keep_background_default);
        // In the table-graph view, the table scrolls to the next column position.
        if (activity.isTableGraphView()) {
            tableView.scrollToColumn(DataWorld.getNextColumnPosition());
        }
        if (yAxisDrawerOpen) {
            hideYAxisDrawer();
        }
        super.onShow();
    }

    // Export the visible data sets as CSV and offer to send the file.
    @Override
    public void onFocus() {
        // Writes a CSV with one quoted header cell per visible column, in the form "set name: full
        // label". Data rows follow up to the longest column's valid size. Then an ACTION_SEND
        // chooser is started with the file attached as text/csv.
        File exportFile = getExportFile("csv");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(exportFile);
            PrintStream printStream = new PrintStream(fileOutputStream);
            StringBuilder builder = new StringBuilder();
            Integer maxSize = 0;

            // Determine how many total columns we will print.
            int totalColumnCount = 0;
            int cellCount = 0;
            int row = 0;

            // totalColumnCount is needed before any cell is written, because the last cell of each
            // row ends the line instead of adding a separator.
            for (DataSet dataSet : DataWorld.getDataSets()) {
                if (dataSet.isVisible()) {
                    totalColumnCount += dataSet.getColumnCount();
                }
            }

            // The separator comes from GraphUtils.getCsvSeparator and is used between all cells,
            // header cells included.
            final String separator = GraphUtils.getCsvSeparator();

            int visibleSetCount = 0;
            for (DataSet dataSet : DataWorld.getDataSets()) {
                if (dataSet.isVisible()) {
                    visibleSetCount++;
                }
            }

            // maxSize is collected in the same pass as the header, so it becomes the number of
            // data rows.
            for (DataSet dataSet : DataWorld.getDataSets()) {
                if (dataSet.isVisible()) {
                    List<String> ids = dataSet.copyColumnIds();
                    for (String id : ids) {
                        builder.append("\"");
                        builder.append(dataSet.getDisplayName()).append(": ");
                        DataColumn2 column = DataWorld.getColumn(id);
                        builder.append(column.getFullLabel())
                                .append("\"");
                        cellCount++;
                        boolean notLast = cellCount < totalColumnCount;
                        // The header row ends with \r\n, while the data rows below end with \n.
                        builder.append(notLast ? separator : "\r\n");
                        maxSize = Math.max(maxSize, column.getValidSize());
                    }
                }
            }
            // Fill it in with numbers
            for (row = 0; row < maxSize; row++) {
                // cellCount restarts for each row so that the line ending lands after its last
                // column.
                cellCount = 0;
                for (DataSet dataSet : DataWorld.getDataSets()) {
                    if (dataSet.isVisible()) {
                        List<String> ids = dataSet.copyColumnIds();
                        for (String id : ids) {
                            DataColumn2 column = DataWorld.getColumn(id);
                            // Columns shorter than maxSize leave empty cells. For example, columns
                            // of 3 and 5 values give 5 rows, and rows 3 and 4 are empty in the
                            // first column.
                            if (row < column.getValidSize()) {
                                builder.append(column.displayValueAt(activity, row));
                            }
                            cellCount++;
                            boolean notLast = cellCount < totalColumnCount;
                            builder.append(notLast ? separator : "\n");
                        }
                    }
                }
            }
            printStream.print(builder.toString());
            printStream.close();

            // The file is shared through the Uri that getShareUri returns, and read permission is
            // granted to the receiving app.
            Uri attachment =
                    getShareUri(exportFile);
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String emailIntentText =
                    activity.getString(R.string.gaa_app_name_for_email);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    activity.getString(R.string.table_export_email_subject,
                            emailIntentText));
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
            emailIntent.setType("text/csv");
            activity.startActivity(
                    Intent.createChooser(emailIntent, activity.getResources()
                            .getText(R.string.send_to)));
        } catch (FileNotFoundException fnf) {
            // If the file cannot be opened, the stack trace is printed and no chooser appears.
            fnf.printStackTrace();
        }
    }

    /**
     * Accepts the prediction on the selected graph, so prediction editing must be active.
     */
    @Override
    public void onSelect() {
        final GraphView graphView = getGraph(selectedGraph);
        graphView.acceptPrediction();
    }

    /**
     * Resets the keep background and the layout. When data is unchanged, time-mode data is not
     * being collected and the options menu is dirty, it scrolls to the last row.
     */
    @Override
    public void onUpdate() {
        TableView tableView = container.findViewById(R.id.table);
        Resources resources = activity.getResources();
        DataSet dataSet = DataWorld.getActiveDataSet();
        tableView.keepBackground = resources.getDrawable(R.drawable.table_keep_background_default);
        updateLayout();

        if (!DataWorld.isChanged()) {
            if (dataSet == null) return;
            boolean needToScroll =
                    activity.isOptionsMenuDirty() && DataWorld.getDataMode().equals(CollectionMode
                            .MODE_TIME) && !activity.isCollecting();
            // For example, a max event count of 10 scrolls to row 9.
            if (needToScroll) {
                int columnCount = DataWorld.getActiveDataSet().getMaxEventCount();
                tableView.scrollToRow(columnCount - 1);
            }
        }
    }

    /**
     * The x axis mode is read from graph 0's persistent settings, which setXMode also writes.
     */
    @Override
    public XAxisMode getXAxisMode() {
        return getGraph(firstIndex).getPersistent().xAxisMode;
    }

    /**
     * After the base class hides the view, the table's meter texts are cleared.
     */
    @Override
    public void onHide() {
        super.onHide();
        TableView tableView = container.findViewById(R.id.table);
        tableView.clearMeterTexts();
    }

    /**
     * Returns how far the editor sticks out of the table's visible cells. x is negative past the
     * row header and positive past the right edge; y is negative above the header and positive
     * below the bottom. The right and bottom checks override the left and top ones.
     */
    public Point getEditorOffset() {
        Point offsets = new Point(0, 0);
        if (isCellEditorVisible()) {
            int[] editCord = new int[2];
            SmartEditText editText = container.findViewById(R.id.table_cell_editview);
            editText.getLocationInWindow(editCord);
            int[] tableCord = new int[2];
            TableView tableView = container.findViewById(R.id.table);
            tableView.getLocationInWindow(tableCord);
            tableView.getLocationInWindow(tableCord);
            // The left limit is the table's left edge plus the row header width. For example, a
            // table at x 0 with a row width of 80 and an editor at 50 gives an x offset of -30.
            int lMargin = tableCord[0] + tableView.getRowWidth();
            if (editCord[0] < lMargin) {
                offsets.x = editCord[0] - lMargin;
            }
            // Here rMargin is the editor's right edge and lMargin becomes the table's right edge.
            int rMargin = editCord[0] + editText.getWidth();
            lMargin = tableCord[0] + tableView.getWidth();
            if (rMargin > lMargin) {
                offsets.x = rMargin - lMargin;
            }
            // The top limit is the table's top edge plus the header height.
            lMargin = tableCord[1] + tableView.getHeaderHeight();
            if (editCord[1] < lMargin) {
                offsets.y = editCord[1] - lMargin;
            }
            // Here lMargin holds the editor's bottom edge and rMargin the table's bottom edge.
            lMargin = editCord[1] + editText.getHeight();
            rMargin = tableCord[1] + tableView.getHeight();
            if (lMargin > rMargin) {
                offsets.y = lMargin - rMargin;
            }
        }
        return offsets;
    }

    /**
     * Graph mode is the opposite of graphInactive.
     */
    public boolean isGraphMode() {
        return !graphInactive;
    }

    /**
     * The graph is visible only when this controller is current and the graph frame's layout
     * weight is nonzero, which depends on the last layout call.
     */
    public boolean isGraphVisible() {
        boolean graphVisible = false;

        if (activity.getCurrentExecutive() instanceof GraphTableController) {
            View graphFrame = (View) container.findViewById(R.id.table_graph_frame);
            graphVisible = ((LinearLayout.LayoutParams) graphFrame.getLayoutParams()).weight != 0;
        }

        return graphVisible;
    }

    /**
     * Re-lays out the panes for the current mode and drawer state, then starts a fresh refresh
     * poller.
     */
    public void updateLayout() {
        // Take away any fixed column sizing and go to intrinsic column sizes.
        final TableView tableView = container.findViewById(R.id.table);
        // Clearing fixed widths lets the columns take their intrinsic sizes again.
        tableView.clearColumnWidths();

        // In table-only mode it also refreshes and scrolls back to column 0.
        if (!isGraphMode()) {
            resetTableLayout();
            refresh();
            getTableView().scrollToColumn(0);
        } else {
            // In graph mode, an open drawer keeps the split layout and a closed one gets the full
            // table-and-graph layout.
            if (yAxisDrawerOpen) {
                layoutSplitPanes();
            } else {
                layoutTableAndGraph(true);
            }
        }

        // The data set header is only turned on here, never off, so it stays shown after the set
        // count drops.
        if (DataWorld.getDataSets().size() > 1) {
            // Show the data set names when there are several data sets.
            tableView.setShowDataSetHeader(true);
        }

        // Every layout pass ends by starting a new refresh poller.
        startRefreshTimer();
    }

    // Keep mode: event-based collection, where the Keep button fills the next event row.
    public boolean isKeepMode() {
        return DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT);
    }

    // While collecting, column widths are not re-measured for each new value, so values wider
    // than their cell are ellipsized.
    public boolean isTruncatingValues() {
        return activity.isCollecting();
    }

    // The footer meter shows live readouts, which exist only with a connected sensor.
    public boolean isMeterVisible() {
        return activity.isSensorConnected();
    }

    // Called after each table draw: an update scheduled by scheduleUpdate is now on screen.
    public void onTableDrawn() {
        pendingUpdate = false;
    }

    /**
     * Only logs the info under the Events category.
     */
    public void setLayoutInfo(String info) {
        LogSettings.log(LogCategory.Events, null, "table layout " + info);
    }

    public void setTouching(boolean touching) {
        this.touching = touching;
    }

    public void setUserScrolling(boolean userScrolling) {
        this.userScrolling = userScrolling;
    }

    // Called from TableView's layout pass, so unlike updateLayout it starts no timer and changes
    // no layout parameters: the graph pane beside the table is only redrawn.
    public void refreshLayout() {
        if (isGraphVisible()) {
            container.findViewById(R.id.table_graph_frame).invalidate();
        }
    }

    public TableView getTableView() {
        return container.findViewById(R.id.table);
    }

    /**
     * Recalculates and redraws the table, then chooses its footer.
     */
    public void refreshTableView() {
        final TableView tableView = container.findViewById(R.id.table);
        tableView.clearMeterTexts();
        tableView.recalcLayout();
        tableView.invalidate();
        // Remote sources and connected sensors show no meter row and display blank rows; other
        // sources get their footer style from the TableView.
        if (activity.getDataSource().isRemoteSource() || activity.isSensorConnected()) {
            tableView.meterStyle = RowSection.NONE;
            tableView.showBlankRows = true;
        } else {
            tableView.setFooterStyle();
        }
        // The graph frame is redrawn whenever a meter row is shown.
        if (!tableView.meterStyle.equals(RowSection.NONE)) {
            final View layout = container.findViewById(R.id.table_graph_frame);
            layout.invalidate();
        }
    }

}
