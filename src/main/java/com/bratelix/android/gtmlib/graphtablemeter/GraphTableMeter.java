/*
 * Drives up to three stacked graph panels and a tabbed side drawer that lists, for each graph, the
 * columns it can plot. The activity calls the overridden hooks, and they act on shared state. That
 * state is the drawer's open flag, the graph chosen for prediction editing, a pending autoscale
 * flag and a captured share bitmap. initViews wires the tabs and graphs once, spanFor shows the
 * first N panels, and toggleDrawer rebuilds each visible tab's list through refreshTraces.
 * Prediction editing starts in showPrediction, is accepted in onSelect and is torn down in
 * onSwitch. Sharing needs onHide to capture the graphs before onFocus sends them as a PNG.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.bratelix.android.gtmlib.DimenResources;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.SortKey;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GraphTableMeter extends GraphTableExecutive
{
	/**
	 * Layout ids of the three graph panels; the position in every id array here is the graph index
	 * 0..2 that all methods use.
	 */
	private static final int[] graphTopLayoutIds = {
		ViewIds.graph1_top_layout, ViewIds.graph2_top_layout, ViewIds.graph3_top_layout
	};

	public static final int[] graphTitleIds = {
		StringResources.graph1, StringResources.graph2, StringResources.graph3
	};

	public static final int[] tabIds = {
		ViewIds.tab1, ViewIds.tab2, ViewIds.tab3
	};

	/**
	 * Separator shown above each panel; graph 0 has none, so its slot holds 0, and spanFor skips
	 * it when the lookup returns null.
	 */
	private static final int[] separatorIds = {
		0, ViewIds.graph1_2_separator, ViewIds.graph2_3_separator
	};

	/**
	 * Written by onHide and read by onFocus; it stays null when the capture ran out of memory.
	 */
	private Bitmap shareBitmap;
	private final boolean[] graphReady = new boolean[3];
	/**
	 * One list adapter per drawer tab, filled by refreshTraces and emptied when the drawer closes.
	 */
	private final YAxisDrawerAdapter[] traceAdapters = new YAxisDrawerAdapter[3];
	boolean enabled;
	int selectedTab;
	/**
	 * Index of the graph being edited in prediction mode; -1 means no prediction is in progress,
	 * as hasSelectedGraph checks.
	 */
	private int selectedGraph = -1;
	boolean drawerOpen;
    /**
     * Set by onEnable and onStart, then consumed and cleared by the next spanFor, which autoscales
     * the visible graphs.
     */
    private boolean pendingReload = false;

	/**
	 * Needs the activity's main graph layout to be inflated already, because each of the three
	 * tabs is looked up inside it. Every tab gets an adapter that starts empty.
	 */
	public GraphTableMeter(GtmBaseActivity activity) {
		this.activity = activity;

		// one drawer adapter per graph tab
		for (int i = 0; i < 3; ++i) {
			ViewGroup tab = (ViewGroup) activity.findViewById(ViewIds.main_graph_layout).findViewById(tabIds[i]);
			ListView listView = (ListView) tab.findViewById(ViewIds.drawer_list);
			ArrayList<YAxisItem> items = new ArrayList<YAxisItem>();
			traceAdapters[i] = new YAxisDrawerAdapter(this, activity, items);
			listView.setAdapter(traceAdapters[i]);

			listView.setOnTouchListener(new GraphTouchListener(this, activity));
		}
	}

	/**
	 * Enters prediction editing for one graph. Toggling first closes the drawer this is called
	 * from. The other visible panels are hidden, and selectedGraph records the index so that
	 * onSwitch and onSelect can find the graph later. The name field in the action mode's custom
	 * view is filled with the prediction's name, and a watcher passes later edits to that column.
	 * The action mode is read only after startPredictionMode has run.
	 */
	void showPrediction(int groupIndex, String columnId) {
		toggleDrawer();

		ViewGroup group = getGroup(groupIndex);
		GraphView graphView = getGraph(groupIndex);

		prepareGroup(group);

		// hide the other graphs
		int numGraphs = spanCount(DataWorld.getGraphMode());
		for (int i = 0; i < numGraphs; ++i) {
			if (i != groupIndex) {
				getGroup(i).setVisibility(View.GONE);
			}
		}
		selectedGraph = groupIndex;

		// show the prediction layout
		container.findViewById(ViewIds.graph_prediction_layout).setVisibility(View.VISIBLE);

		String message = activity.getString(StringResources.graph_predictions_toast);
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.show();

		activity.startPredictionMode();
		final DataColumn2 prediction = graphView.getOrCreatePrediction(columnId);
		View customView = activity.getActionMode().getCustomView();

		EditText editText = (EditText) customView.findViewById(ViewIds.prediction_name_edit);
		editText.setText(prediction.getColumnName());
		editText.addTextChangedListener(new TraceNameWatcher(this, prediction));
	}

	/**
	 * Flips a column on or off as a trace of one graph: it is removed if already plotted,
	 * otherwise added. The second argument of addTraceColumn is true only while no collection is
	 * running.
	 */
	final void updateGraph(int groupIndex, String columnId) {
		ViewGroup group = getGroup(groupIndex);
		GraphView graphView = getGraph(groupIndex);

        DataColumn2 traceColumn = DataWorld.getColumn(columnId);
		if (graphView.hasTrace(traceColumn.getUniqueId())) {
			graphView.removeTraceColumn(traceColumn);
		} else {
			graphView.addTraceColumn(traceColumn, !activity.isCollecting());
		}

		refreshGraph(group);

		activity.setHintState(false, true);
	}

	private void prepareGroup(ViewGroup group) {
	}

	/**
	 * Fits the axis offsets to the title and label sizes; returns whether any axis changed.
	 */
	private boolean resizeAxes(ViewGroup group) {
		TextView titleView = (TextView) group.findViewById(ViewIds.title);
		AxisView xAxisView = (AxisView) group.findViewById(ViewIds.x_axis);
		AxisView yAxisView = (AxisView) group.findViewById(ViewIds.y_axis);
		TextView xLabel = (TextView) group.findViewById(ViewIds.x_axis_label);
		boolean yChanged = yAxisView.setOffsets(titleView.getHeight(), xAxisView.getHeight() + xLabel.getHeight());
		boolean xChanged = xAxisView.setOffsets(null, xAxisView.getPaddingRight());
		return yChanged | xChanged;
	}

	/** Sets up the graph initially once. */
	private void setupGraph(int index) {
		// The persistent graph comes from DataWorld by the same index. The view id is the index as
		// text, e.g. "1", and refreshTraces compares prediction columns against it to keep each
		// prediction in its own graph's list.
		ViewGroup group = getGroup(index);
		GraphView graphView = (GraphView) group.findViewById(ViewIds.graph);
		graphView.bindViews(group);

		// give the graph the persistent structure
		graphView.setPersistent(DataWorld.getGraph(index));
		graphView.setViewId("" + index);

		/* axis labels */
		{
			TextView xAxisLabel = (TextView) group.findViewById(ViewIds.x_axis_label);
			// Each label and test helper button gets a listener bound to this graph index, so all
			// three panels share the same handlers.
			xAxisLabel.setOnClickListener(new GraphMenuClickListener(this, index));
			VerticalTextView yAxisLabel = (VerticalTextView) group.findViewById(ViewIds.y_axis_label);
			yAxisLabel.setOnTouchListener(new OnYLabelTouchListener(this, activity, index));
		}

		// set up event handlers for automated testing helper buttons
		{
			Button graphAutomatedTestingCreateHelperButton = (Button) group.findViewById(ViewIds.graph_automated_test_create_helper_button);
			graphAutomatedTestingCreateHelperButton.setOnClickListener(new GraphTypeClickListener(this, index));
			Button graphAutomatedTestingSelectHelperButton = (Button) group.findViewById(ViewIds.graph_automated_test_select_helper_button);
			graphAutomatedTestingSelectHelperButton.setOnClickListener(new GraphScaleClickListener(this, index));
			Button graphAutomatedTestingDisplayHelperInfoButton = (Button) group.findViewById(ViewIds.graph_automated_test_display_helper_info_button);
			graphAutomatedTestingDisplayHelperInfoButton.setOnClickListener(new GraphStyleClickListener(this, index));
		}
	}

	/**
	 * Takes each column of the data set out of all three graphs as a trace. onSwitch calls it
	 * before removing the data set, so no graph is left plotting its columns.
	 */
	private void addDatasetColumns(String dataSetId) {
		DataSet dataSet = DataWorld.findDataSet(dataSetId);
		List<String> columnIds = dataSet.copyColumnIds();

		for (int i = 0; i < 3; ++i) {
			GraphView graphView = getGraph(i);
			for (String columnId : columnIds) {
				graphView.removeTraceColumn(DataWorld.getColumn(columnId));
			}
			refreshGraph(getGroup(i));
		}
	}

	final void closeDrawerIfOpen() {
		if (drawerOpen) {
			toggleDrawer();
		}
	}

	/**
	 * Opens or closes the y axis drawer.
	 */
	final void toggleDrawer() {
		drawerOpen = !drawerOpen;
		TabHost tabhost = (TabHost) container.findViewById(ViewIds.y_axis_drawer_tabhost);
		if (drawerOpen) {
			int numGraps = spanCount(DataWorld.getGraphMode());
			for (int i = 0; i < numGraps; ++i) {
				tabhost.getTabWidget().getChildTabViewAt(i).setVisibility(View.VISIBLE);
				ViewGroup tab = (ViewGroup) tabhost.findViewById(tabIds[i]);
				View predictionView = tab.findViewById(ViewIds.tab_prediction_button);
				// hide new plot button if x is row number
				if(getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM))
					predictionView.setVisibility(View.GONE);
				else
					predictionView.setVisibility(View.VISIBLE);
				refreshTraces(i);
			}
			for (int i = numGraps; i < 3; ++i) {
				tabhost.getTabWidget().getChildTabViewAt(i).setVisibility(View.GONE);
			}
			tabhost.setCurrentTab(selectedTab);
		} else {
			// clear stale graph data
			int numGraps = spanCount(DataWorld.getGraphMode());
			for (int i = 0; i < numGraps; ++i) {
				traceAdapters[i].clear();
			}
		}

		// scoot the graph over
		int graphTabWidth;
		{
			Resources res = activity.getResources();
			graphTabWidth = res.getDimensionPixelSize(DimenResources.graph_tab_width);
			if (!drawerOpen) {
				graphTabWidth = 0;
			}
		}
		tabhost.setVisibility(drawerOpen ? View.VISIBLE : View.GONE);
		View graphsLayout = container.findViewById(ViewIds.all_graphs_layout);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) graphsLayout.getLayoutParams();
		// The left margin equals the tab width and the right margin is its negative, so the graphs
		// slide right by that width without being squeezed. With the drawer closed the width is 0
		// and the layout returns to its place.
		layoutParams.setMargins(graphTabWidth, 0, -graphTabWidth, 0);
		graphsLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Widens a graph's bounds so that each of its traces fits, and calls setBounds only when at
	 * least one edge moved outward. Bounds are read again for every trace, so each trace is
	 * compared against edges already widened by the ones before it. Graphs without a base column
	 * or without traces are skipped.
	 */
	private void adjustBounds() {
		for (int g = 0; g < 3; ++g) {
			GraphView graphView = getGraph(g);
			Double topLimit, bottomLimit;
			Double xLimit;
			Double leftLimit;

			/* limits for each graph slot */
			switch (g) {
			case 0:
				bottomLimit = DataSource.boundBottom;
				topLimit = DataSource.boundTop;
				break;
			case 1:
				bottomLimit = DataSource.resetBottom;
				topLimit = DataSource.resetTop;
				break;
			case 2:
				leftLimit = DataSource.resetLeft;
				xLimit = DataSource.resetRight;
				break;
			default:
				bottomLimit = DataSource.boundBottom;
				topLimit = DataSource.boundTop;
			}

            if(graphView.getBaseColumn() == null) continue;
            // In the mean window autoscale mode the bottom edge of a non-HRM trace is left alone.
            boolean meanDisplayMode = graphView.getAutoscaleType() == StatisticsMode.MEAN_WINDOW;

			DataColumn2 xColumn = graphView.getBaseColumn();

			List<DataColumn2> yColumns = graphView.getTraceColumns();
            if(yColumns == null || yColumns.isEmpty()) continue;
			for (DataColumn2 yColumn : yColumns) {
				RectF newBounds, bounds;
				bounds = graphView.getBounds();
				newBounds = new RectF(bounds);

				if(xColumn != null && xColumn.getValidSize() > 0 && yColumn != null && yColumn.getValidSize() > 0) {
                    Double min = DataWorld.minValue(yColumn, xColumn);
					newBounds.set(bounds);
					if(yColumn.isHrmSource())
					{
						Double mean = yColumn.getAverage();
						// HRM traces are padded around their average. Example: min 60 and mean 80
						// give bottom = min(55, max(30, 0)) = 30, which is never below zero unless
						// the minimum itself is.
						newBounds.bottom = Math.min(min.floatValue() - 5.0f, Math.max(mean.floatValue() - 50.0f, 0.0f));
					}
					else
					{
						if(!meanDisplayMode)
						{
							if(min != null && min < bounds.bottom) {
								// A tenth of the minimum is taken off. Example: min 20 below a
								// bottom of 25 gives 20 - 2 = 18.
								newBounds.bottom = min.floatValue() - min.floatValue() / 10.0f;
							}
						}
					}

					Double max = GraphUtils.computeBound(getXAxisMode(), false, (DataColumn2) yColumn, (DataColumn2) xColumn);
					if(yColumn.isHrmSource())
					{
						Double mean = yColumn.getAverage();
						// Example: max 120 and mean 80 give top = max(125, 130) = 130.
						newBounds.top = Math.max(max.floatValue() + 5.0f, mean.floatValue() + 50.0f);
					}
					else
					{
						if(max != null && max > bounds.top) {
							// A tenth of the maximum is added. Example: max 50 above a top of 40
							// gives 5 + 50 = 55.
							newBounds.top = max.floatValue() / 10.0f + max.floatValue();
						}
					}
					Double rightBound = GraphUtils.computeBound(getXAxisMode(), true, (DataColumn2) xColumn, (DataColumn2) yColumn);
					if(rightBound != null && rightBound > bounds.right) {
						// round up to the next multiple of the right bound step
						int four = (int) (rightBound / DataSource.boundRight.intValue());
						// The right edge rises to the multiple of the step just above the value.
						// Example: step 10 and rightBound 37 give (3 + 1) * 10 = 40; an exact 40
						// would give 50.
						newBounds.right = (four + 1) * DataSource.boundRight.intValue();
					}
					if(newBounds.right > bounds.right || newBounds.left < bounds.left || newBounds.top > bounds.top || newBounds.bottom < bounds.bottom) {
						LogSettings.log(LogCategory.Regression, null, "graph bounds were: top = " + bounds.top	+ " bottom = " + bounds.bottom + " left = " + bounds.left + " right " + bounds.right);
						LogSettings.log(LogCategory.Regression, null, "resetting graph bounds to top = " + newBounds.top + " bottom = " + newBounds.bottom + " left = " + newBounds.left + " right " + newBounds.right);
						graphView.setBounds(newBounds);
					}
				}
			}
		}


	}

	final boolean hasSelectedGraph() {
		return selectedGraph >= 0;
	}

	@Override
	public int traceCount(GraphView g) {
		for (int i = 0; i < 3; ++i) {
			if (g == getGraph(i)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public GraphView getGraph(int index) {
		return (GraphView) getGroup(index).findViewById(ViewIds.graph);
	}

	@Override
	public void initViews() {
		container = (ViewGroup) activity.findViewById(ViewIds.main_graph_layout);

		TabHost tabhost = (TabHost) container.findViewById(ViewIds.y_axis_drawer_tabhost);
		if (tabhost != null) {
			// TabHost needs setup before tabs can be added when it is not hosted by a TabActivity.
			// Each tab title is both the tag and the indicator, and its content is the matching
			// tab layout.
			tabhost.setup();
			for (int i = 0; i < 3; i++) {
				String tabTitle = activity.getString(graphTitleIds[i]);
				TabHost.TabSpec spec = tabhost.newTabSpec(tabTitle);
				spec.setContent(tabIds[i]);
				spec.setIndicator(tabTitle, null);
				tabhost.addTab(spec);
			}

			/* button for y axis menu */
			for (int i = 0; i < 3; i++) {
				ViewGroup tab = (ViewGroup) tabhost.findViewById(tabIds[i]);
				View optionsButton = tab.findViewById(ViewIds.tab_options_button);
				optionsButton.setOnClickListener(new GraphSelectClickListener(this, i));
			}

			/* button for adding a new prediction */
			for (int i = 0; i < 3; i++) {
				ViewGroup tab = (ViewGroup) tabhost.findViewById(tabIds[i]);
				View predictionView = tab.findViewById(ViewIds.tab_prediction_button);
				if(getXAxisMode().equals(XAxisMode.X_MODE_ROWNUM))
					predictionView.setVisibility(View.GONE);
				else {
					predictionView.setVisibility(View.VISIBLE);
					// The click listener is attached only when the button is shown.
					predictionView.setOnClickListener(new GraphPlotClickListener(this, i));
				}
			}

			for (int i = 0; i < 3; i++) {
				// Graphs are set up only when the drawer tab host exists, because that is the only
				// branch that reaches here.
				setupGraph(i);
			}
		}

	}

	@Override
	public void onItemEvent(int index, DrawMode mode) {
		for (View v : GraphUtils.getChildViews(getGroup(index))) {
			if (v instanceof GraphView) {
				((GraphView) v).setLineState(mode);
			}
		}

		if (drawerOpen) {
			refreshTraces(selectedTab);
		}
	}

	public void refreshGraph(ViewGroup group)
	{
		GraphView graphView = (GraphView) group.findViewById(ViewIds.graph);
	}

	@Override
	public void spanFor(DisplayMode newSpan) {

		// The superclass runs first, and the graph mode is then read back from DataWorld to decide
		// how many panels stay visible.
		super.spanFor(newSpan);
		int span = spanCount(DataWorld.getGraphMode());
		LogSettings.log(LogCategory.BtaSensor, null, "num graphs " + span + " totalNumGraphs " +  3);
		for (int i = 0; i < 3; ++i) {
			ViewGroup group = getGroup(i);

			// show/hide graphs
			group.setVisibility(i < span ? View.VISIBLE : View.GONE);
			View separator = container.findViewById(separatorIds[i]);
			if (separator != null) {
				separator.setVisibility(i < span ? View.VISIBLE : View.GONE);
			}

			GraphView graphView = getGraph(i);
			// Only panels that will be shown and are not yet set up get their persistent graph
			// created, so hidden panels do no work.
			if (i < span && !graphView.getSetup()) {
				DataWorld.setupGraph(i);
			}

			graphView.resetAxes();
			refreshGraph(group);
			// Every panel has its axes reset and its flag for autoscaling on release turned off,
			// shown or not.
			graphView.autoscaleOnRelease = false;
		}

        if (pendingReload) {
        	// A pending reload autoscales only the visible panels, and the flag is cleared so the
        	// next span change does not repeat it.
        	for (int i = 0; i < span; ++i) {
        		getGraph(i).autoscale(activity.isCollecting(), false);
        	}
            pendingReload = false;
        }
        // The drawer is closed when the requested span differs from the mode DataWorld holds after
        // the superclass call.
        if(newSpan != DataWorld.getGraphMode()) {
        	closeDrawerIfOpen();
        }
		refresh();
	}

	@Override
	public void onColumnChanged(DataColumn2 dataColumn, int index, boolean isNewColumn) {
		
		for (int i = 0; i < spanCount(activity.getViewState()); ++i) {
			GraphView graphView = getGraph(i);
			graphView.setBaseColumn(dataColumn, isNewColumn);
			graphView.removeAllHelpers();
			refreshTraces(i);
			ViewGroup group = getGroup(i);
			refreshGraph(group);
			group.invalidate();
			graphView.clearAllPaths();
		}

	}

	@Override
	public void setXMode(XAxisMode mode) {
		// The mode is stored in the persistent state of all three graphs, hidden ones included.
		for (int i = 0; i < 3; ++i) {
			GraphView graphView = getGraph(i);
			graphView.getPersistent().xAxisMode = mode;
		}
	}

	@Override
	public void onTextEvent(String id) {
		if(activity.getCurrentExecutive() instanceof GraphTableMeter) {
			LogSettings.log(LogCategory.Graph, null, "ClearCachedTraceInfo for id: " + id);
			List<View> views = GraphUtils.getChildViews(container);
			if(drawerOpen) {
				for (View v : views) {
					if (v instanceof GraphView) {
						if (drawerOpen) {
							((GraphView) v).clearTracePath(id);
						}
					}
				}
			}
			else {
				for (int i = 0; i < 3; ++i) {
					getGraph(i).clearTracePath(id);
				}
			}
			if (drawerOpen) {
				LogSettings.log(LogCategory.Regression, null, "rebuilding y axis drawer");
				for (int i = 0; i < spanCount(DataWorld.getGraphMode()); i++) {
					final int count = traceAdapters[i].getCount();
					boolean extant = false;
					for (int j = 0; j < count; j++) {
						YAxisItem checkState = traceAdapters[i].getItem(j);
						if(TextUtils.equals(checkState.columnId, id)) {
							extant = true;
							break;
						}
					}
					if(!extant) {
						refreshTraces(i);
					}
				}
			}
		}
	}

	@Override
	public void onNamedEvent(String id, int index) {
		if(activity.getCurrentExecutive() instanceof GraphTableMeter) {
			LogSettings.log(LogCategory.Graph, null, "updatefrCachedTraceInfo for id: " + id + " oldSize " + index);
			List<View> views = GraphUtils.getChildViews(container);
			if(drawerOpen) {
				for (View v : views) {
					if (v instanceof GraphView) {
						if (drawerOpen) {
							((GraphView) v).updateTracePath(id, index);
						}
					}
				}
			}
			else {
				for (int i = 0; i < 3; ++i) {
					getGraph(i).updateTracePath(id, index);
				}
			}
			if(activity.isCollecting() || activity.isCollecting()) {
				if(activity.isCollecting())
				{
					refreshAllGraphs();
				}
			} else {
				adjustBounds();
			}
		}
	}

	@Override
	public void onPairEvent(String s, String s2) {
		if(activity.getCurrentExecutive() instanceof GraphTableMeter) {
			for (int i = 0; i < 3; ++i) {
				GraphView graphView = getGraph(i);
				graphView.adjustBoundsForColumn(s, s2);
			}
			refresh();
		}
	}

	@Override
	public void onFlagEvent(boolean flag) {
		enabled = flag;
	}


	@Override
	public void refresh() {
		if(activity.getCurrentExecutive() instanceof GraphTableMeter) {
			for (int i = 0; i < 3; ++i) {
				GraphView graphView = getGraph(i);
				graphView.refresh3();
				graphView.updateTitle();
				getGroup(i).invalidate();
			}
		}
	}

	/**
	 * Rebuilds one tab's list of plottable columns. A graph without a base column first takes the
	 * first column in sorted order. If no columns exist, the base stays null and is still passed
	 * to the adapter as the selection.
	 */
	public void refreshTraces(int index) {
		GraphView graphView = (GraphView) getGroup(index).findViewById(ViewIds.graph);
		DataColumn2 base = graphView.getBaseColumn();

		// if there is currently no x base, set it to the first sorted column
		if (base == null) {
			List<String> columnIds = DataWorld.getColumnIdsSorted();
			if (!columnIds.isEmpty()) {
				base = DataWorld.getColumn(columnIds.get(0));
				graphView.setBaseColumn(base, false);
				graphView.refresh3();
			}
		}
		traceAdapters[index].clear();

		// build up the set of ids to populate the tab to the graph
		boolean lastStaticSet = true;
		for (SortKey dataSetByTimestamp : DataWorld.getDataSetsByTimestamp(true)) {
			DataSet dataSet = DataWorld.findDataSet(dataSetByTimestamp.getKey());
			boolean first = lastStaticSet || !dataSet.allColumnsHaveData();
			for (String columnId : dataSet.copyColumnIds()) {
				DataColumn2 column = DataWorld.getColumn(columnId);

				// skip prediction x columns and predictions belonging to other graphs
				boolean possibleY = !column.isPredictionX()
					&& (!column.isPrediction() || TextUtils.equals(column.getViewId(), graphView.getViewId()));
				if (possibleY) {
					if (first) {
						// header row before the first listed column of a data set
						String datasetHeader = "";
						if (dataSet.allColumnsHaveData()) {
							lastStaticSet = false;
						} else if (!dataSet.allColumnsHaveRows()) {
							datasetHeader = dataSet.getName();
						}
						if (!dataSet.allColumnsHaveData()) {
							lastStaticSet = true;
						}
						// A header row has an empty column id, and a column row has empty header
						// text.
						traceAdapters[index].add(new YAxisItem(this, "", datasetHeader));
						first = false;
					}
					traceAdapters[index].add(new YAxisItem(this, column.getUniqueId(), ""));
				}
			}
		}
		traceAdapters[index].setSelectedColumn(base);
		traceAdapters[index].setGraphIndex(index);
		traceAdapters[index].notifyDataSetChanged();
	}

	@Override
	public void onTextChanged(String s3) {
		for (int i = 0; i < 3; ++i) {
			getGraph(i).refresh3();
			if (drawerOpen) {
				refreshTraces(selectedTab);
			}
		}
	}

	/**
	 * Valid only for indexes 0..2; any other index throws from the array lookup.
	 */
	public ViewGroup getGroup(int index) {
		return (ViewGroup) container.findViewById(graphTopLayoutIds[index]);
	}

	@Override
	public void onStart() {
		LogSettings.log(LogCategory.Graph, null, "datasetadded gtmge");
		if(1 < DataWorld.getDataSets().size()) {
			List<String> groupedColumnNames = new ArrayList<String>();
            for(int i = 0; i < 3; i++) {
                List<String> yColIds = getGraph(i).getPersistent().yAxis.columnIds;
                List<String> xColIds = getGraph(i).getPersistent().xAxis.columnIds;
                groupedColumnNames.clear();
                for(String id : yColIds)
                {
                    DataColumn2 dataColumn = DataWorld.getColumn(id);
                    groupedColumnNames.add(dataColumn.getGroupId());
                }
                if(xColIds.size() > 0) {
					if (!xColIds.isEmpty()) {
						String id = xColIds.get(0);
						DataColumn2 dataColumn = DataWorld.getColumn(id);
						if (dataColumn != null) {
							String columnName = dataColumn.getGroupId();
							getGraph(i).setBaseColumn(DataWorld.getActiveDataSet().findColumnByName(columnName), false);
						}
					}
                }
                getGraph(i).getPersistent().yAxis.columnIds.clear();

                for(String groupName : groupedColumnNames)
                {
                    List<DataColumn2> columns = DataWorld.getActiveDataSet().getColumnsByName(groupName);
                    if (columns != null && !columns.isEmpty()) {
	                    for (DataColumn2 dataColumn : columns) {
			                    getGraph(i).addTraceColumn(dataColumn, true);
		                    }
	                    }
                }
            }
            pendingReload = true;
			refreshAllGraphs();
			refresh();
		}
	}
	@Override
	public void onSwitch(boolean hard) {

		// clean up stuff we did if was in the middle of plotting
		if (hasSelectedGraph()) {
			GraphView graphView = getGraph(selectedGraph);

			// exit prediction mode
			selectedGraph = -1;

			// show all graphs again
			int numGraphs = spanCount(DataWorld.getGraphMode());
			for (int i = 0; i < numGraphs; ++i) {
				getGroup(i).setVisibility(View.VISIBLE);
			}

			// remove data sets holding predictions but no data
			List<String> deadDataSets = new ArrayList<String>();
			for (DataSet dataSet : DataWorld.getDataSets()) {
				boolean emptyPredictions = false;
				boolean hasData = false;
				for (String id : dataSet.copyColumnIds()) {
					DataColumn2 dataColumn2 = DataWorld.getColumn(id);
					if (dataColumn2.isPrediction())
					{
						emptyPredictions = true;
					}
					hasData = dataColumn2.getValidSize() > 0;
					if (hasData) {
						break;
					}
				}
				if (emptyPredictions && !hasData) {
					deadDataSets.add(dataSet.getId());
				}
			}

			// Columns are taken out of the graphs before their data set is removed.
			for (String deadDataSet : deadDataSets) {
				addDatasetColumns(deadDataSet);
				DataWorld.removeDataSet(deadDataSet);
			}

			graphView.exitPredictionMode();

			// clean up UI
			container.findViewById(ViewIds.graph_prediction_layout).setVisibility(View.GONE);
			hideKeyboard();
			if (hard) {
				activity.finishActionMode();
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onEnable(boolean reload) {
		pendingReload = reload;
	}

	@Override
	public void onStop() {

		if(activity.getCurrentExecutive() instanceof GraphTableMeter) {
			// When this object is current, axis offsets are refitted for all three panels, and the
			// graphs are redrawn only if some offset changed.
			boolean changed = false;
			for(int i = 0; i < 3; ++i) {
				ViewGroup group = (ViewGroup) container.findViewById(graphTopLayoutIds[i]);
				changed |= resizeAxes(group);
			}
			if(changed) {
				refresh();
			}
		}
	}

	@Override
	public void onDestroy() {
		for (int i = 0; i < 3; ++i) {
			GraphView graphView = getGraph(i);
			graphView.resetAxes();
		}
	}

	@Override
	public void onCreate() {
		// Bitmaps of every GraphView under the container are recycled, and then any prediction in
		// progress is ended as a hard switch.
		for (View v : GraphUtils.getChildViews(container)) {
			if (v instanceof GraphView) {
				((GraphView) v).recycleBitmaps();
			}
		}

		onSwitch(true);
	}

	@Override
	public void onSave() {
		// Forcing the flag to false makes the first toggle open the drawer and rebuild the lists,
		// and the second close it again. The result is a closed drawer with emptied adapters and
		// the graphs back at zero margin.
		drawerOpen = false;
		toggleDrawer();
		toggleDrawer();
	}

	@Override
	public void onLoad() {
		onSwitch(true);
		closeDrawerIfOpen();
	}

	@Override
	public void onClear() {
		closeDrawerIfOpen();
	}

	@Override
	public void onReset() {
        for(int i = 0; i < 3; i++) {
        	getGraph(i);
        }
	}

	@Override
	public void onShow() {
		closeDrawerIfOpen();
		for (int i = 0; i < 3; ++i) {
			GraphView graphView = getGraph(i);

			// clear selection
			graphView.clearHelpers();

			// Traces are reset only when no collection is running and the data source is inactive,
			// so live plots keep their data.
			if (!activity.isCollecting() && !activity.getDataSource().isActive()) {
				graphView.resetTraces();
			}
		}

	}

	@Override
	public void onHide() {
		for(int i = 0; i < 3; i++) {
		}

		View graphView = container.findViewById(ViewIds.all_graphs_layout);

		try {
			shareBitmap = Bitmap.createBitmap(graphView.getMeasuredWidth(), graphView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(shareBitmap);
			graphView.layout(0, 0, graphView.getLayoutParams().width, graphView.getLayoutParams().height);
			graphView.draw(canvas);
		} catch(OutOfMemoryError e) {
			shareBitmap = null;
			System.gc();
			Log.e("GtmExecutiveGraph", "Out of memory in preShare");
		}
	}

	@SuppressLint("StringFormatInvalid")
	@Override
	public void onFocus() {
		// email
		if(shareBitmap != null) {
			FileOutputStream fos = null;

			File tempFile = getExportFile("png");
			if(tempFile != null) {
				try {
					fos = new FileOutputStream(tempFile);
					shareBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();

					Uri attachment = getShareUri(tempFile);

					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					String appLabel = activity.getString(StringResources.gaa_app_name_for_email);
					i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(StringResources.graph_export_email_subject, appLabel));
					i.putExtra(Intent.EXTRA_STREAM, attachment);
					i.setType("image/png");

					CharSequence sendTo = activity.getResources().getText(StringResources.send_to);
					activity.startActivity(Intent.createChooser(i, sendTo));
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
					// On a write error the stream is closed again here, and any error from that
					// close is ignored.
					if (fos != null) {
						try {
							fos.close();
						} catch(IOException ignored) {
						}
					}
				}

				shareBitmap.recycle();
			}
		} else {
			Toast.makeText(activity, activity.getString(StringResources.unable_to_share), Toast.LENGTH_LONG).show();
			return;
		}
	}

	@Override
	public void onBlur() {

	}

	@Override
	public void onSelect() {
		GraphView view = getGraph(selectedGraph);
		view.acceptPrediction();
	}

	@Override
	public void onUpdate() {

	}

	@Override
	public XAxisMode getXAxisMode() {
		return XAxisMode.X_MODE_TRACE;
	}

	public void refreshAllGraphs() {
		// All three graphs are autoscaled, hidden ones included; the first argument says whether a
		// collection is running.
		for(int i = 0; i < 3; i++) {
			GraphView view = getGraph(i);
			view.autoscale(activity.isCollecting(), false);
		}
	}

	public void hideKeyboard() {
		// Uses the window token of the prediction name field in the action mode's custom view, so
		// an action mode must be active when this runs.
		View customView = activity.getActionMode().getCustomView();
		EditText editText = (EditText) customView.findViewById(ViewIds.prediction_name_edit);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

}
