/*
 * Draws an Android spreadsheet of the DataWorld columns and handles touch on it. Columns are
 * grouped by visible data set, with a row-number column on the left, a header holding set names,
 * column titles and units, and an optional meter row in the header or footer. Each onDraw runs
 * recalcLayout first: it measures the meter, headers, titles, row and column widths and scroll
 * limits, and applies any pending scrolls. It then draws headers, cells and the footer meter, and
 * finally applies the controller's editor offset. The columnWidths map, keyed by column id, is
 * shared by measuring, drawing, hit testing and selection. Selections are stored as anchor/end
 * index pairs, and copyToClipboard, pasteFromClipboard and deleteSelection all read them.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.GtmDrawables;
import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.StyleableResources;
import com.bratelix.android.gtmlib.dataworld.CollectionMode;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.ManualSensor;
import com.bratelix.android.gtmlib.dataworld.PairedSeries;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.RepeatingTimer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TableView provides the table display (values at time samples) for the
 * Graph&Table Meter: row numbers, column headers, cells and an optional meter
 * row.
 */
public class TableView extends View {

	/** minimum accessible hit size (e.g. for row/column headers) */
	public static int hitMinSize;

	/** padding around cell value text */
	private int cellPadding;

	/** padding around header title */
	private int headerPadding;

	/** header title text size */
	private int headerTextSize;

	/** cell value text size */
	private int cellTextSize;

	/** column width minimum in px */
	private int minCellWidth;

	/** meter height when the meter is shown in the header */
	private int meterHeaderHeight;

	/** data set header height */
	private int dataSetHeaderHeight;

	/** column title block height */
	private int titleBlockHeight;

	/** cell height in px */
	public int rowHeight;

	/** width of the row number column */
	public int rowWidth;

	/** header height */
	private int headerHeight;

	/** units height */
	private int subHeaderHeight;

	/** footer height */
	private int footerHeight = 0;

	/**
	 * Largest storable column count plus one, raised to 50000 while any storable column is manual;
	 * recalcLayout multiplies it by rowHeight to get the scrollable content height.
	 */
	private int totalRowCount;

	/**
	 * Largest storable column count plus one, without the manual-column allowance; selecting all
	 * rows or whole columns ends the row range at this value minus one.
	 */
	private int maxColumnRowCount;

	/** scrollX of view */
	protected int scrollX;

	/** scrollY of view */
	int scrollY;

	/**
	 * Upper bound for scrollX in scrollByOffset; recalcLayout derives it from contentWidth and the
	 * view width.
	 */
	int maxScrollX;

	/** max scrollY of view */
	private int maxScrollY;

	/**
	 * Whole rows that fit between header and footer: (height - footerHeight - headerHeight) /
	 * rowHeight, e.g. (800 - 0 - 100) / 48 = 14.
	 */
	private int visibleRowCount;

	/** allow blank rows at bottom of view */
	public boolean showBlankRows;

	/**
	 * Kind of the current selection. Unlike scrollState it is not reset on ACTION_UP, so copy,
	 * paste and delete can still read it after the finger lifts; ACTION_DOWN puts it back to
	 * SCROLLING.
	 */
	private TouchMode selectionMode;

	/** allow customization of column widths */
	private boolean customizeColumnWidths;

	/**
	 * Fill for the header band and for the row-number column.
	 */
	private final Paint headerBkPaint = new Paint();

	/**
	 * Header text paint, used for column and set titles and to measure title and meter text
	 * widths.
	 */
	private final Paint titlePaint = new Paint();

	/** width of the meter background */
	public int meterWidth;

	/**
	 * Drawable behind the meter row. measureMeter sets its level from a live value, and its
	 * initial state is copied to build pressedState.
	 */
	public Drawable keepBackground = null;

	/**
	 * Configured only when meterStyle is not NONE at construction, or later by setFooterStyle.
	 */
	private final Paint meterTextPaint = new Paint();

	private final Paint meterBkPaint = new Paint();

	/**
	 * Paint for the units line under column titles.
	 */
	private final Paint subtitlePaint = new Paint();

	private final Paint cellBkPaint = new Paint();

	/** fill unused area */
	private final Paint unusedBkPaint = new Paint();

	/**
	 * Its color is switched to the meter foreground for the live Keep cell and switched back right
	 * after.
	 */
	private final Paint cellTextPaint = new Paint();

	private final Paint selectedCellBkPaint = new Paint();

	private final Paint rowNumberPaint = new Paint();

	private final Paint borderPaint = new Paint();

	/**
	 * True from a down event until the next up or cancel.
	 */
	private boolean touchDown;

	/**
	 * Set once a move passes the drag test; on ACTION_UP it separates a tap from a drag.
	 */
	private boolean touchMoved;

	/**
	 * Starts as the down position, then is moved to each accepted move position, so scroll deltas
	 * are incremental.
	 */
	private int touchDownX;

	private int touchDownY;

	/**
	 * Pixels per millisecond of the last accepted horizontal move; its sign follows the finger,
	 * the opposite of the scroll offset.
	 */
	float flingVelocityX;

	float flingVelocityY;

	/** last touch event */
	long lastEventTime;

	/**
	 * Scratch rectangle reused for clip rects and text bounds; its contents do not survive across
	 * measuring or drawing calls.
	 */
	private final Rect tmpRect = new Rect();

	/**
	 * Column id to a rect whose width is the widest of name, units and meter text;
	 * updateColumnWidth uses it as a lower bound.
	 */
	private final Map<String, Rect> titleRects = new HashMap<String, Rect>();

	/**
	 * Column id to the bounds of the meter text; rebuilt in measureMeter and widened to the title
	 * width in measureTitles.
	 */
	private final Map<String, Rect> meterRects = new HashMap<String, Rect>();

	/** key: column id; value: width in px */
	private final Map<String, Integer> columnWidths = new HashMap<String, Integer>();

	/**
	 * Anchor and moving end of the row selection; the two may be in either order, so readers take
	 * min and max. {-1, -1} means no selection.
	 */
	private final int[] selectedRowRange = { -1, -1 };

	/**
	 * Same as the row range, but holding flat column indexes in the order getColumnKey walks
	 * visible sets.
	 */
	private final int[] selectedColumnRange = { -1, -1 };

	/**
	 * 300 ms timer started on each down and stopped when a drag is accepted or the touch ends;
	 * initTimers sets its listener.
	 */
	RepeatingTimer scrollTimer = new RepeatingTimer(300L, true);

	private boolean showDataSetHeader;

	/**
	 * 100 ms timer started when a scroll drag is released and stopped on the next down; initTimers
	 * sets its listener.
	 */
	RepeatingTimer longPressTimer = new RepeatingTimer(100L, false);

	protected LayoutInflater layoutInflater;

	/** top of the footer meter row */
	private int meterTop = 0;

	/**
	 * When true, recalcLayout remeasures only if a fresh ViewSnapshot differs from layoutSnapshot;
	 * otherwise it returns and keeps the old geometry.
	 */
	public boolean sizesDirty;

	/**
	 * DataWorld.getMaxRows() from the last layout; scrollByOffset allows vertical scrolling only
	 * once data rows reach the visible row count or the view is already scrolled.
	 */
	private int dataCount;

	/** last row of data */
	private int lastVisibleRow;

	/**
	 * Index of the top visible row: scrollY / rowHeight.
	 */
	private int firstVisibleRow;

	/**
	 * Current gesture mode. It stays SCROLLING until the first drag picks X or Y; startSelection
	 * sets the selecting modes.
	 */
	private TouchMode scrollState = TouchMode.SCROLLING;

	/**
	 * Starts from getWidth(), which is 0 before the view is laid out; recalcLayout sets it to
	 * rowWidth plus the shown column widths.
	 */
	public Integer contentWidth = getWidth();

	/**
	 * Flat index of the first column whose left edge is at or right of the row-number column;
	 * drawCells recomputes it and it is null before the first draw.
	 */
	public Integer firstVisibleColumn;

	/**
	 * keepBackground's base state with state_pressed appended, built in initView.
	 */
	private int[] pressedState;

	private int[] baseState;

	private boolean resetPending = false;

	private RowSection meterStyleDummy = RowSection.NONE;

	/** where to place the meter */
	public RowSection meterStyle = RowSection.NONE;

	/** column -> meter text */
	private Map<DataColumn2, String> meterTexts = new LinkedHashMap<DataColumn2, String>();

	/**
	 * snapshot of the view variables used for layout; layout is recalculated
	 * when the current state differs from it
	 */
	public ViewSnapshot layoutSnapshot = new ViewSnapshot(this);

	/** column to scroll to on the next layout, null if none */
	Integer pendingColumnScroll = null;

	/** row to scroll to on the next layout, null if none */
	Integer pendingRowScroll = null;

	/**
	 * All three constructors end in initView. Only the forms with an AttributeSet read styled
	 * values, so with the one-argument form paddings and text sizes stay 0, showBlankRows stays
	 * false and meterStyle stays NONE.
	 */
	public TableView(Context context) {
		super(context);
		initView(context, null);
	}

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public TableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	/**
	 * Reads layout attributes, adjusts meter and header settings for the current data source,
	 * configures every paint, sizes rows and attaches timer listeners.
	 */
	private void initView(Context context, AttributeSet attrs) {
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// this view draws itself in onDraw
		setWillNotDraw(false);

		// Styled attributes, and the data-source checks that call getGtmBaseActivity, are applied
		// only when inflated from XML.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableResources.VST);
			cellPadding = a.getDimensionPixelOffset(
					StyleableResources.VST_tableCellPadding, 3);
			headerPadding = a.getDimensionPixelOffset(
					StyleableResources.VST_tableHeaderPadding, 10);
			headerTextSize = a.getDimensionPixelOffset(
					StyleableResources.VST_tableHeaderTextSize, 10);
			cellTextSize = a.getDimensionPixelOffset(
					StyleableResources.VST_tableCellTextSize, 3);
			minCellWidth = a.getDimensionPixelOffset(
					StyleableResources.VST_tableMinCellWidth, 50);
			// hitMinSize is static, so every TableView shares it and the last view built with
			// attributes sets it (default 48 px).
			hitMinSize = a.getDimensionPixelOffset(
					StyleableResources.VST_tableHitMinSize, 48); // finger size
			showBlankRows = a.getBoolean(
					StyleableResources.VST_tableShowBlankRows, true);
			customizeColumnWidths = a.getBoolean(
					StyleableResources.VST_tableCustomizeColumnWidths, false);
			// Attribute value 1 selects a header meter and 2 a footer meter; 0 and any other value
			// give no meter.
			int meterPosition = a.getInteger(
					StyleableResources.VST_tableMeterStyle,
					0);
			switch (meterPosition) {
			case 0:
				meterStyle = RowSection.NONE;
				break;
			case 1:
				meterStyle = RowSection.HEADER;
				break;
			case 2:
				meterStyle = RowSection.FOOTER;
				break;
			default:
				meterStyle = RowSection.NONE;
				break;
			}
			// With a source that always needs a live readout (manual entry, the built-in sensors),
			// the meter is turned off and blank rows are forced on.
			if (getGtmBaseActivity().getDataSource() != null) {
				if (getGtmBaseActivity().getDataSource().isManual()
						|| getGtmBaseActivity().getDataSource()
								.isBuiltIn()) {
					meterStyle = RowSection.NONE;
					showBlankRows = true;
				}
			}
			showDataSetHeader = a.getBoolean(
					StyleableResources.VST_tableShowDataSetHeader, true);
			// Data-set headers are always shown for a canned file, which holds several sets.
			showDataSetHeader |= getGtmBaseActivity().getDataSource() != null
					&& getGtmBaseActivity().getDataSource().isCannedFile();
			// The TypedArray is recycled only after every attribute has been read.
			a.recycle();
		}

		Resources res = getContext().getResources();
		headerBkPaint.setColor(res.getColor(ColorResources.table_header_bk));
		headerBkPaint.setStyle(Paint.Style.FILL);
		headerBkPaint.setAntiAlias(true);

		titlePaint.setColor(res.getColor(ColorResources.table_header_text));
		titlePaint.setTextSize(headerTextSize);
		titlePaint.setAntiAlias(true);

		// The meter paints are skipped when no meter is configured; setFooterStyle sets them up if
		// a footer meter is turned on later.
		if (!meterStyle.equals(RowSection.NONE)) {
			meterBkPaint.setColor(res.getColor(ColorResources.thermometer_bk));
			meterBkPaint.setStyle(Paint.Style.FILL);
			meterBkPaint.setAntiAlias(true);

			meterTextPaint.setColor(res
					.getColor(ColorResources.table_header_text));
			meterTextPaint.setTextSize(headerTextSize);
			meterTextPaint.setAntiAlias(true);
		}

		subtitlePaint.setColor(res.getColor(ColorResources.table_header_text));
		subtitlePaint.setTextSize(cellTextSize);
		subtitlePaint.setAntiAlias(true);

		cellBkPaint.setColor(res.getColor(ColorResources.table_cell_bk));
		cellBkPaint.setStyle(Paint.Style.FILL);

		unusedBkPaint.setColor(res.getColor(ColorResources.table_unused_bk));
		unusedBkPaint.setStyle(Paint.Style.FILL);

		cellTextPaint.setColor(res.getColor(ColorResources.table_cell_text));
		cellTextPaint.setTextSize(cellTextSize);
		cellTextPaint.setAntiAlias(true);

		// Row height depends on cellTextPaint's size and on cellPadding, so it is measured only
		// after both are set.
		measureRowHeight();

		selectedCellBkPaint.setColor(res
				.getColor(ColorResources.table_selected_cell_bk));
		selectedCellBkPaint.setStyle(Paint.Style.FILL);
		selectedCellBkPaint.setAntiAlias(true);

		rowNumberPaint.setColor(res.getColor(ColorResources.table_header_text));
		rowNumberPaint.setTextSize(cellTextSize);
		rowNumberPaint.setAntiAlias(true);

		borderPaint.setColor(res.getColor(ColorResources.table_border_line));
		borderPaint.setStyle(Paint.Style.STROKE);

		// The default Keep drawable is loaded here so that its state array can be copied before
		// any level or bounds change.
		keepBackground = res
				.getDrawable(GtmDrawables.table_keep_background_default);
		this.baseState = keepBackground.getState();
		// pressedState is one slot longer than the base state, e.g. base {a, b} becomes {a, b,
		// state_pressed}.
		pressedState = new int[baseState.length + 1];
		for (int i = 0; i < baseState.length; i++) {
			pressedState[i] = baseState[i];
		}
		pressedState[pressedState.length - 1] = android.R.attr.state_pressed;
		initTimers();
	}

	/**
	 * Draws the footer meter row: background, a separator per column, right-aligned live values
	 * for the current set's columns, and the Keep drawable over the row-number cell.
	 */
	private void drawFooterMeter(Canvas canvas) {
		// The drawable is reloaded on every draw, and its level, which measureMeter set from a
		// live value, is carried over to the new instance.
		int keepLevel = keepBackground.getLevel();
		keepBackground = getResources().getDrawable(
				GtmDrawables.table_keep_background_default);
		keepBackground.setLevel(keepLevel);
		setMeterBk(canvas);
		getGtmBaseActivity().getTableExecutive();
		// Meter values are drawn in fake bold while data collection runs.
		boolean boldText = getGtmBaseActivity().isCollecting();
		int x = -scrollX + rowWidth;
		// Baseline of the meter text: with footerHeight 48 and headerPadding 10 it is meterTop +
		// 48 - 28 / 2 = meterTop + 34.
		int textY = meterTop + footerHeight - (footerHeight - headerPadding * 2)
				/ 2;
		// meterWidth is rebuilt here as the summed width of every visible set's columns.
		meterWidth = 0;
		for (DataSet dataSet : DataWorld.getDataSets()) {
			if (!dataSet.isVisible()) {
				continue;
			}

			List<String> dataSetColumns = dataSet.copyColumnIds();

			for (String columnId : dataSetColumns) {
				DataColumn2 column = DataWorld.getColumn(columnId);

				// Every column of a visible set must have an entry in columnWidths; a missing one
				// makes the Integer unboxing throw.
				meterWidth += columnWidths.get(column.getUniqueId());
			}

			for (String columnId : dataSetColumns) {
				DataColumn2 column = DataWorld.getColumn(columnId);

				int columnWidth = columnWidths.get(column.getUniqueId());

				// meterTexts is keyed by the DataColumn2 object, and only the current set's
				// columns get text; other columns get just a separator.
				if (dataSet.isCurrentSet() && meterTexts.containsKey(column)) {
					canvas.drawLine(x, meterTop, x, meterTop + footerHeight,
							borderPaint);
					String meterText = meterTexts.get(column);
					// Right-aligned like cell values: x 60, width 100, text 40, padding 3 puts the
					// text at 117.
					int meterX = x + columnWidth
							- (int) meterTextPaint.measureText(meterText)
							- cellPadding;
					meterTextPaint.setFakeBoldText(boldText);
					canvas.drawText(meterText, 0, meterText.length(), meterX,
							textY, meterTextPaint);
				} else {
					canvas.drawLine(x, meterTop, x, meterTop + footerHeight,
							borderPaint);
				}
				x += columnWidth;
			}
		}

		getGtmBaseActivity().getResources();
		// The Keep drawable is drawn last, over the row-number area of the footer, from x 0 to
		// rowWidth.
		keepBackground.setBounds(0, meterTop, rowWidth, meterTop + footerHeight);
		keepBackground.draw(canvas);

	}

	/**
	 * Uses the stored down position rather than the event; true only when the meter is a footer
	 * and the touch started below meterTop.
	 */
	private boolean isTouchInFooter(MotionEvent event) {
		return touchDownY > meterTop && meterStyle.equals(RowSection.FOOTER);
	}

	/**
	 * Draws the header band: one title per visible data set across its columns, and a title plus
	 * optional units per column, all shifted by scrollX.
	 */
	private void drawHeaders(Canvas canvas) {
		// draw header background
		canvas.drawRect(0, meterHeaderHeight, contentWidth, headerHeight,
				headerBkPaint);

		// Clips to the right of the row-number column so scrolled headers never paint over it; the
		// restore at the end undoes the clip.
		canvas.save();
		tmpRect.set(rowWidth, meterHeaderHeight, getWidth(), getHeight());
		canvas.clipRect(tmpRect, Region.Op.INTERSECT);

		int x = -scrollX;
		// Baseline for data-set titles, one padding above the bottom of the data-set band.
		int y = dataSetHeaderHeight - headerPadding;
		// Baseline of the lowest header line, used by units and, when no column has units, by
		// titles.
		int columnTextY = headerHeight - headerPadding;

		// If any storable column has units, every title is raised by subHeaderHeight, so titles
		// stay aligned even over columns without units.
		boolean showUnitsRow = false;
		Iterator it = DataWorld.getAllColumns().iterator();
		while (it.hasNext()) {
			DataColumn2 column = (DataColumn2) it.next();
			if (column.isStorable()
					&& !TextUtils.isEmpty(column.getUnits())) {
				showUnitsRow = true;
				break;
			}
		}

		// topLeftX is the left edge of the current data set, and currentEndX is its running right
		// edge.
		int topLeftX = x + rowWidth;

		int currentEndX = topLeftX;

		// draw data set header
		for (DataSet dataSet : DataWorld.getDataSets()) {
			if (!dataSet.isVisible()) {
				continue;
			}

			// Without a meter the set separator runs from the top of the view; with one it starts
			// below the header meter band.
			if (meterStyle.equals(RowSection.NONE)) {
				canvas.drawLine(currentEndX, 0, currentEndX, headerHeight,
						borderPaint);
			} else {
				canvas.drawLine(currentEndX, meterHeaderHeight, currentEndX,
						headerHeight, borderPaint);
			}

			for (String columnId : dataSet.copyColumnIds()) {
				DataColumn2 column = DataWorld.getColumn(columnId);
				// Columns that are missing, or drawn before any width is known, are skipped and
				// add no width.
				if (column == null || columnWidths == null
						|| columnWidths.isEmpty()) {
					continue;
				}
				int cellWidth = columnWidths.get(column.getUniqueId());
				canvas.drawLine(currentEndX, dataSetHeaderHeight, currentEndX,
						headerHeight, borderPaint);

				// draw units
				if (!TextUtils.isEmpty(column.getUnits())) {
					String units = column.getUnitsSuffix();
					// Centered units: a 100 px cell with 30 px text puts the units 35 px from the
					// cell's left edge.
					int unitsX = (cellWidth - (int) subtitlePaint.measureText(units))
							/ 2 + currentEndX;
					canvas.drawText(units, 0, units.length(), unitsX, columnTextY,
							subtitlePaint);
				}

				// draw column title
				String title = column.getColumnName();
				int metricX = currentEndX + (cellWidth - (int) titlePaint.measureText(title)) / 2;

				int titleY = showUnitsRow ? columnTextY - subHeaderHeight : columnTextY;
				canvas.drawText(title, 0, title.length(), metricX, titleY, titlePaint);

				currentEndX += cellWidth;
			}

			// draw data set title
			String title = dataSet.getDisplayName();
			// The set name is fitted to the span of that set's columns, measured from topLeftX to
			// currentEndX.
			title = GraphUtils.fitText(getContext(), title, currentEndX
					- topLeftX, titlePaint);
			int metricX = (topLeftX + currentEndX
					- (int) titlePaint.measureText(title)) / 2;
			canvas.drawText(title, 0, title.length(), metricX, y, titlePaint);

			canvas.drawLine(topLeftX, 0, topLeftX, headerHeight, borderPaint);
			canvas.drawLine(topLeftX, dataSetHeaderHeight, currentEndX,
					dataSetHeaderHeight, borderPaint);

			// The next data set starts where this one ended.
			topLeftX = currentEndX;

		}

		// Closing separator after the last visible set.
		canvas.drawLine(topLeftX, 0, topLeftX, headerHeight, borderPaint);

		// bottom line
		canvas.drawLine(0, headerHeight, contentWidth, headerHeight, borderPaint);

		canvas.restore();
	}

	/**
	 * Draw row numbers and cells
	 *
	 * @param canvas
	 * @return top of the last drawn row
	 */
	private Integer drawCells(Canvas canvas) {
		// The controller decides whether too-wide values are ellipsized or trigger a redraw.
		GraphTableController controller = getGtmBaseActivity().getTableExecutive();

		Resources res = getResources();
		// Reset so the column loop below can record the first column that starts right of the row
		// numbers.
		firstVisibleColumn = null;

		cellTextPaint.setColor(res
				.getColor(ColorResources.table_cell_text));

		// draw row numbers
		int offset = Math.max(0, scrollY / rowHeight);

		canvas.save();
		// Clips to the row-number column below the header.
		tmpRect.set(0, headerHeight + 1, rowWidth + 1, getHeight());
		canvas.clipRect(tmpRect, Region.Op.INTERSECT);

		// With blank rows the number column fills down to the footer; otherwise it stops after
		// lastVisibleRow rows, e.g. 5 * 48 + 100 + 1 = 341.
		int bottomMax = !showBlankRows ? lastVisibleRow * rowHeight + headerHeight + 1
				: getHeight() - footerHeight;
		canvas.drawRect(0, headerHeight + 1, rowWidth, bottomMax, headerBkPaint);
		canvas.drawLine(rowWidth, headerHeight + 1, rowWidth, bottomMax, borderPaint);

		// cell currently being edited
		Point tracker = getGtmBaseActivity().getTableExecutive().getEditorPosition();
		Integer topY = null;
		// Draws lastVisibleRow + 1 rows, starting at the first scrolled-in row.
		for (int i = offset; i <= lastVisibleRow + offset; ++i) {
			topY = headerHeight + (i - offset) * rowHeight;
			Integer bottomY = topY + rowHeight;
			// Row numbers shown to the user start at 1.
			String num = "" + (i + 1);
			int numWidth = (int) rowNumberPaint.measureText(num);
			// If a number no longer fits, the pass asks for another draw and stops numbering;
			// measureRowWidth in the next layout can widen rowWidth.
			if (cellPadding * 2 + numWidth > rowWidth) {
				invalidate();
				break;
			}
			int numX = (rowWidth - numWidth) / 2;

			canvas.drawRect(0, topY, rowWidth, bottomY, headerBkPaint);
			canvas.drawText(num, 0, num.length(), numX,
					bottomY - cellPadding * 2,
					rowNumberPaint);
			// cell bottom
			canvas.drawLine(0, bottomY - 1, rowWidth, bottomY - 1, borderPaint);
		}
		tmpRect.set(rowWidth + 1, headerHeight + 1, getWidth(), getHeight());
		// REPLACE swaps the row-number clip for the cell region right of the numbers and below the
		// header.
		canvas.clipRect(tmpRect, Region.Op.REPLACE);

		int keepFrBg = res
				.getColor(ColorResources.thermometer_fg);
		int regFrBg = res
				.getColor(ColorResources.table_cell_text);
		// draw cells
		for (int i = offset; i <= lastVisibleRow + offset; ++i) {
			topY = headerHeight + (i - offset) * rowHeight;
			Integer bottomY = topY + rowHeight;

			int currentX = -scrollX + rowWidth;
			boolean rowSelected = isRowSelected(i);
			// The active set's max event count is the row index where the live reading appears in
			// event mode; activeColumnName holds the set id.
			DataSet activeDataSet = DataWorld.getActiveDataSet();
			int activeRowCount;
			String activeColumnName;
			if (activeDataSet != null) {
				activeRowCount = activeDataSet.getMaxEventCount();
				activeColumnName = activeDataSet.getId();
			} else {
				activeRowCount = 0;
				activeColumnName = null;
			}
			// Counts columns across all visible sets, the same flat indexing used by getColumnKey,
			// the editor position and selectedColumnRange.
			int columnIndex = 0;
			for (DataSet dataSet : DataWorld.getDataSets()) {
				if (!dataSet.isVisible()) {
					continue;
				}

				int startX = currentX;
				// draw cell value
				cellTextPaint.setColor(regFrBg);
				for (String columnId : dataSet.copyColumnIds()) {
					DataColumn2 column = DataWorld.getColumn(columnId);
					// Width is looked up by column id, so every visible column needs an entry,
					// even one whose DataColumn2 is null.
					int cellWidth = columnWidths.get(columnId);
					// skip the cell being edited
					if (column != null
							&& (tracker == null || tracker.y != i || tracker.x != columnIndex)) {
						// A cell is highlighted only when both its row and its column fall in the
						// selected ranges.
						boolean columnSelected = rowSelected && isColumnSelected(columnIndex);
						canvas.drawRect(currentX + 1, topY + 1,
								currentX + cellWidth - 1, bottomY - 1,
								columnSelected ? selectedCellBkPaint : cellBkPaint);
						String value;
						// Stored values of columns outside the active set; the next branch renders
						// active-set values the same way, and the third handles the live event
						// cell.
						if (!column.getDataSetId().equals(activeColumnName)
								&& i < column.getCount(true)) {
							value = column.getCellText(getContext(), i);

							int newWidth = (int) cellTextPaint.measureText(value);

							// Too-wide text is ellipsized to the cell width when truncation is on.
							// Otherwise the pass asks for a redraw and breaks, leaving the rest of
							// this set's columns in this row undrawn in this pass.
							if (!TextUtils.isEmpty(value)
									&& cellPadding * 2 + newWidth > cellWidth) {
								if (controller.isTruncatingValues()) {
									if (!TextUtils.isEmpty(value)) {
										value = (String) TextUtils
												.ellipsize(
														value,
														new TextPaint(
																cellTextPaint),
														cellWidth,
														TextUtils.TruncateAt.END);
										newWidth = (int) cellTextPaint
												.measureText(value);
									}
								} else {
									invalidate();
									break;
								}
							}
							// Values are right-aligned: x 60, width 100, text 40, padding 3 puts
							// the text at 117.
							int metricX = currentX + cellWidth
									- newWidth
									- cellPadding;
							canvas.drawText(value, 0, value.length(),
									metricX,
									bottomY - cellPadding * 2,
									cellTextPaint);

						} else if (i < column.getCount(true)) {
							value = column.getCellText(getContext(), i);

							int newWidth = (int) cellTextPaint.measureText(value);

							if (!TextUtils.isEmpty(value)
									&& cellPadding * 2 + newWidth > cellWidth) {
								if (controller.isTruncatingValues()) {
									if (!TextUtils.isEmpty(value)) {
										value = (String) TextUtils
												.ellipsize(
														value,
														new TextPaint(
																cellTextPaint),
														cellWidth,
														TextUtils.TruncateAt.END);
										newWidth = (int) cellTextPaint
												.measureText(value);
									}
								} else {
									invalidate();
									break;
								}
							}
							int metricX = currentX + cellWidth - newWidth
									- cellPadding;
							canvas.drawText(value, 0, value.length(),
									metricX, bottomY - cellPadding * 2,
									cellTextPaint);
						} else if (controller.isEventMode() && i == activeRowCount
								&& column.getDataSetId().equals(activeColumnName)) {

							value = column.formatWithUnits(getGtmBaseActivity(),
									column.getLiveValue());
							int newWidth = (int) cellTextPaint.measureText(value);
							if (cellPadding * 2 + newWidth > cellWidth) {
								invalidate();
								break;
							}

							int metricX = currentX + cellWidth - newWidth
									- cellPadding;
							// Meter foreground color for the live value only; it is switched back
							// to the regular text color after drawing.
							cellTextPaint
									.setColor(keepFrBg);

							// highlight border for Keep
							Drawable dr = getGtmBaseActivity().getResources()
									.getDrawable(
											GtmDrawables.table_keep_cell_border);
							// The border spans the cell plus 2 px to the right, covering the
							// omitted right border line.
							dr.setBounds(currentX, topY, currentX
									+ cellWidth
									+ 2, topY
									+ rowHeight);
							dr.draw(canvas);

							canvas.drawText(value, 0, value.length(),
									metricX, bottomY - cellPadding * 2,
									cellTextPaint);
							cellTextPaint
									.setColor(regFrBg);
						}
					}

					// Checked before advancing x: with rowWidth 60, scrollX 30 and 100 px columns,
					// column 0 starts at 30 and column 1 at 130, so the index is 1.
					if (currentX >= rowWidth && firstVisibleColumn == null) {
						firstVisibleColumn = columnIndex;

					}
					++columnIndex;
					currentX += cellWidth;

					// end X border
					if (!(controller.isEventMode() && i == activeRowCount
							&& column.getDataSetId().equals(activeColumnName))) {

						canvas.drawLine(currentX, topY, currentX, bottomY, borderPaint);

					}

				}
				// bottom Y border
				canvas.drawLine(startX, bottomY, currentX, bottomY,
						borderPaint);

			}
		}

		canvas.restore();
		// Top of the last row drawn, or null if no row was drawn.
		return topY;
	}

	/**
	 * Accepts the range in either order, e.g. {5, 2} selects rows 2 to 5; with {-1, -1} no real
	 * row matches.
	 */
	private boolean isRowSelected(int rowIndex) {
		return (rowIndex >= selectedRowRange[0] && rowIndex <= selectedRowRange[1])
				|| (rowIndex >= selectedRowRange[1] && rowIndex <= selectedRowRange[0]);
	}

	private boolean isColumnSelected(int columnIndex) {
		return (columnIndex >= selectedColumnRange[0] && columnIndex <= selectedColumnRange[1])
				|| (columnIndex >= selectedColumnRange[1] && columnIndex <= selectedColumnRange[0]);
	}

	/**
	 * Based on total rows in the columns, limit the number of visible rows
	 * when blank rows aren't shown.
	 *
	 * @param rowOffset
	 * @return
	 */
	private int clampRowOffset(int rowOffset) {
		List<DataColumn2> vc = DataWorld.getAllColumns();

		int clamped = visibleRowCount;

		// if not blank rows
		boolean shouldClamp = !showBlankRows && 0 <= visibleRowCount;

		if (shouldClamp) {
			int max = 0;
			for (DataColumn2 column : vc) {
				if (column.isStorable()) {
					max = Math.max(column.getCount(true), max);
					clamped = Math.max(0,
							Math.min(column.getCount(true) - rowOffset - 1, clamped));
				}
			}
		}

		return clamped;

	}

	/**
	 * Returns -1 inside the header. Rows are counted from the scrolled top, as drawCells places
	 * them: with a 100px header, 48px rows and scrollY 130, the offset is 2, so y = 150 gives
	 * 50 / 48 + 2 = 3.
	 */
	private int getRowForY(int y) {
		// A y exactly on the header's bottom edge still counts as header.
		int row = -1;
		int offset = scrollY / rowHeight;

		if (y > headerHeight) {
			row = (y - headerHeight) / rowHeight + offset;
		}

		return row;
	}

	/**
	 * Linear scan over the flat visible-column indexes, placing each with getColumnX; returns -1
	 * when x falls before the first or after the last column.
	 */
	private int getColumnForX(int x) {
		int column = -1;

		// find the column under x
		for (int i = 0; i < DataWorld.getAllColumns().size(); i++) {
			String columnId = getColumnKey(i);
			if (TextUtils.isEmpty(columnId)) {
				continue;
			}
			int columnX = getColumnX(i);

			int cellWidth = columnWidths.get(columnId);

			if (columnX <= x && x < (columnX + cellWidth)) {
				column = i;
				break;
			}
		}

		return column;
	}

	/**
	 * Casts the view's context, so a context that is not a GtmBaseActivity makes this throw
	 * ClassCastException; initView already calls it when attributes are present.
	 */
	private GtmBaseActivity getGtmBaseActivity() {
		GtmBaseActivity activity = (GtmBaseActivity) getContext();
		return activity;
	}

	/**
	 * Get size of cell
	 *
	 * @param columnIndex
	 * @return
	 */

	private Point getCellSize(int columnIndex) {
		Point point = new Point();
		point.y = rowHeight;
		point.x = rowWidth;
		String columnId = getColumnKey(columnIndex);

		Integer columnWidth = columnWidths.get(columnId);
		if (columnWidth != null) {
			point.x = columnWidth;
		}
		return point;
	}

	/**
	 * Returns the x coordinate of the column in the content of the table view
	 * coordinate system
	 *
	 * @param columnIndex
	 * @return
	 */
	private int getColumnX(int columnIndex) {
		int columnX = -scrollX;
		columnX += rowWidth;
		// Sums the widths of preceding visible columns: rowWidth 60, scrollX 30 and widths 100 and
		// 80 place column 2 at 210.
		for (int i = 0; i < columnIndex; ++i) {
			String columnId = getColumnKey(i);
			if (columnId != null) {
				columnX += columnWidths.get(columnId);
			}
		}
		return columnX;
	}

	/**
	 * Maps a flat index across visible sets, in column order, to a column id; e.g. sets A(a1, a2)
	 * and B(b1) map index 2 to b1. Past the end it returns null; a negative index is never
	 * decremented and so yields the first visible column.
	 */
	private String getColumnKey(int columnIndex) {
		String columnId = null;
		boolean found = false;

		for (DataSet dataSet : DataWorld.getDataSets()) {
			if (!dataSet.isVisible()) {
				continue;
			}

			for (String column : dataSet.copyColumnIds()) {
				if (columnIndex > 0) {
					columnIndex--;
					continue;
				}
				columnId = column;

				found = true;

				break;
			}

			if (found) {
				break;
			}
		}

		return columnId;
	}

	/**
	 * Only manual columns and paired series open the column edit dialog; taps on other headers do
	 * nothing.
	 */
	private void onHeaderClicked(int columnIndex) {
		String columnId = getColumnKey(columnIndex);

		if (columnId != null) {
			DataColumn2 column = DataWorld.getColumn(columnId);
			if (column != null && (column.isManual() || (column instanceof PairedSeries))) {
				EditColumnDialog fragment = EditColumnDialog
						.newInstance(columnId);
				getGtmBaseActivity().showDialog(fragment);
			}
		}
	}

	// measuring

	private void measureDataSetHeader() {
		dataSetHeaderHeight = 0;

		if (showDataSetHeader) {
			for (DataSet dataSet : DataWorld.getDataSets()) {
				if (!dataSet.isVisible()) {
					continue;
				}

				Rect dataSetRect = new Rect();

				GraphUtils.getTextBounds(dataSet.getDisplayName(), titlePaint,
						dataSetRect);

				dataSetHeaderHeight = Math.max(dataSetHeaderHeight,
						dataSetRect.height());
			}

			dataSetHeaderHeight += headerPadding * 2;
		}
	}

	/**
	 * Rebuilds the meter texts and bounds from current live values, and sets meterHeaderHeight or
	 * footerHeight for the configured style.
	 */
	private void measureMeter() {
		meterHeaderHeight = 0;
		meterTop = 0;
		footerHeight = 0;
		meterRects.clear();
		meterTexts.clear();

		List<DataColumn2> vc = DataWorld.getAllColumns();
		if (getGtmBaseActivity().getCurrentExecutive() != null) {
			getGtmBaseActivity().getCurrentExecutive().getXAxisMode();
		}
		int height = 0;
		for (DataColumn2 column : vc) {

			Double columnValue = column.getLiveValue();

			// Only columns with a nonzero creation time, a name other than the localized time
			// string, and a live value get meter text.
			if (0L != Long.valueOf(column.getCreationTime()).longValue()) {
				if (!TextUtils.equals(getGtmBaseActivity().getString(StringResources.time),
						column.getColumnName())) {
					if (columnValue != null) {

						String value = column.formatWithUnits(getContext(), columnValue);
						Rect meterRect = new Rect();
						GraphUtils.getTextBounds(value, titlePaint,
								meterRect);

						height = Math.max(height, meterRect.height());

						meterRects.put(column.getUniqueId(), meterRect);
						meterTexts.put(column, value);

						// The Keep level follows the last qualifying column: 7.6 gives level 70,
						// and -3.2 gives level 30.
						keepBackground.setLevel(Math.abs(columnValue.intValue() * 10));

					}
				}
			}

		}

		// The header meter gets two text lines plus padding; a footer meter always takes one
		// rowHeight, and NONE leaves both heights 0.
		if (0 != height) {
			height = headerPadding * 2 + height * 2;
		}
		if (meterStyle.equals(RowSection.HEADER)) {
			meterHeaderHeight = height;
		} else if (meterStyle.equals(RowSection.FOOTER)) {
			footerHeight = rowHeight;
		}

	}

	/**
	 * Calculates the required column width for each data column based on the
	 * contents of those columns that are currently visible onscreen. In
	 * particular, only the cells that are currently visible are used in
	 * determining column widths.
	 */
	private void measureColumnWidths() {
		// Old widths are copied before the map is cleared, so each column's previous width can be
		// passed to updateColumnWidth.
		Map<String, Integer> updatedColumnWidths = new HashMap<String, Integer>();
		for (String columnId : columnWidths.keySet()) {
			updatedColumnWidths.put(columnId, columnWidths.get(columnId));
		}
		this.columnWidths.clear();

		List<DataColumn2> columnList = DataWorld.getAllColumns();
		for (DataColumn2 column : columnList) {
			if (!column.isStorable()) {
				continue;
			}

			// Paired series and non-storable columns get no width entry here.
			if(!(column instanceof PairedSeries)) {
				Integer existingWidth = updatedColumnWidths.get(column.getUniqueId());
				this.updateColumnWidth(column, existingWidth);
			}
		}
	}

	/**
	 * Sizes rows from the digit glyphs: text height 20 and padding 3 give a subheader of 26 and a
	 * row of 32, raised to hitMinSize, e.g. 48.
	 */
	private void measureRowHeight() {
		GraphUtils.getTextBounds("1234567890", cellTextPaint, tmpRect);
		// text height + top & bottom padding
		subHeaderHeight = tmpRect.height() + cellPadding * 2;
		rowHeight = tmpRect.height() + cellPadding * 4;
		// make tap target at least hitSize
		rowHeight = Math.max(rowHeight, hitMinSize);
	}

	/**
	 * Only ever widens the row-number column, to fit the widest of the numbers at the top and
	 * bottom of the view plus padding, and never below hitMinSize.
	 */
	private void measureRowWidth() {
		int offset = scrollY / rowHeight;
		String num = "" + (offset);
		int first = (int) rowNumberPaint.measureText(num);
		String num1 = "" + (offset + visibleRowCount);
		int last = (int) rowNumberPaint.measureText(num1);
		rowWidth = Math.max(rowWidth, first + cellPadding * 2);
		rowWidth = Math.max(rowWidth, last + cellPadding * 2);
		rowWidth = Math.max(rowWidth, hitMinSize);
	}

	/**
	 * Recounts rows from storable columns only; the manual-column allowance keeps room to scroll
	 * into empty rows for entry.
	 */
	private void measureRowCounts() {

		totalRowCount = 0;
		maxColumnRowCount = 0;

		List<DataColumn2> vc = DataWorld.getAllColumns();
		for (DataColumn2 column : vc) {
			if (!column.isStorable()) {
				continue;
			}

			maxColumnRowCount = Math.max(maxColumnRowCount, column.getCount(true) + 1);
			totalRowCount = Math.max(totalRowCount, column.getCount(true) + 1);
			if (column.isManual()) {
				// manual entry columns leave room for many rows
				totalRowCount = Math.max(totalRowCount, 50000);
			}
		}
	}

	/**
	 * Adds the controller's editor offset to both scroll positions, clamps them at 0 and redraws
	 * while the offset is nonzero; it runs at the end of every onDraw.
	 */
	private void applyFling() {

		Point delta = getGtmBaseActivity().getTableExecutive().getEditorOffset();
		scrollX += delta.x;
		scrollY += delta.y;

		// compensate for rounding overscroll past beginning
		scrollX = Math.max(0, scrollX);
		scrollY = Math.max(0, scrollY);
		if (delta.x != 0 || delta.y != 0) {
			invalidate();
		}
	}

	/**
	 * Chooses the selection kind from the down point. The top-left corner selects all, the
	 * row-number column selects rows, a header over an existing column selects columns, and
	 * anything else selects cells. The anchors are then set at that point.
	 */
	final void startSelection() {
		scrollState = TouchMode.SELECTING_CELLS;

		if (touchDownY < headerHeight && touchDownX <= rowWidth) {
			selectedColumnRange[0] = 0;
			// The last column index is taken as the number of entries in columnWidths minus one.
			selectedColumnRange[1] = columnWidths.size() - 1;
			selectedRowRange[0] = 0;
			selectedRowRange[1] = Math.max(0, maxColumnRowCount - 1);
			selectionMode = TouchMode.SELECTING_ALL;
			scrollState = TouchMode.SELECTING_ALL;
		} else {

			if (touchDownX <= rowWidth) {
				selectionMode = TouchMode.SELECTING_ROWS;
				scrollState = TouchMode.SELECTING_ROWS;
				selectedColumnRange[0] = 0;
				selectedColumnRange[1] = columnWidths.size() - 1;
			} else if (touchDownY <= headerHeight) {
				// only columns that exist can be selected
				int colId = getColumnForX(touchDownX);
				DataColumn2 column = DataWorld.getColumn(getColumnKey(colId));
				if (column != null) {
					selectionMode = TouchMode.SELECTING_COLUMNS;
					scrollState = TouchMode.SELECTING_COLUMNS;
					selectedRowRange[0] = 0;
					selectedRowRange[1] = Math.max(0,
							maxColumnRowCount - 1);
				}
			}

			// Column selection keeps the full row range set above; other kinds anchor the row at
			// the touch, e.g. a down at y 300 with a 100 px header, 48 px rows and no scroll
			// anchors row 4.
			if (TouchMode.SELECTING_COLUMNS != scrollState) {
				selectedRowRange[0] = selectedRowRange[1] = getRowForY(touchDownY);
			}
			if (TouchMode.SELECTING_ROWS != scrollState) {
				selectedColumnRange[0] = selectedColumnRange[1] = getColumnForX(touchDownX);
			}
		}

		invalidate();

	}

	/**
	 * Places and draws the Keep drawable behind the meter. During event-mode collection the header
	 * meter spans meterWidth, and a footer meter in keep mode starts right of the row numbers. In
	 * every other case it spans contentWidth; NONE draws nothing.
	 */
	private void setMeterBk(Canvas canvas) {

		final Drawable keepBackground2 = keepBackground;

		if (getGtmBaseActivity().isCollecting() && DataWorld.getDataMode().equals(CollectionMode.MODE_EVENT)) {

			if (meterStyle.equals(RowSection.HEADER)) {
				keepBackground2.setBounds(1, 0, meterWidth, meterHeaderHeight);
				keepBackground2.draw(canvas);

			} else if (meterStyle.equals(RowSection.FOOTER)) {

				if (getGtmBaseActivity().getTableExecutive().isKeepMode()) {
					keepBackground2.setBounds(rowWidth + 1, meterTop, getWidth() - 1,
							meterTop + footerHeight);
				} else {
					keepBackground2.setBounds(1, meterTop, contentWidth, meterTop
							+ footerHeight);
				}
				keepBackground2.draw(canvas);

			}
		} else {

			if (meterStyle.equals(RowSection.HEADER)) {

				keepBackground2.setBounds(1, 0, contentWidth, meterHeaderHeight);
				keepBackground2.draw(canvas);

			} else if (meterStyle.equals(RowSection.FOOTER)) {

				keepBackground2.setBounds(1, meterTop, contentWidth, meterTop
						+ footerHeight);
				keepBackground2.draw(canvas);
			}

		}

	}

	/**
	 * Both timers hold a callback on this view.
	 */
	private void initTimers() {
		scrollTimer.setListener(new TableRefreshCallback(this));
		longPressTimer.setListener(new FlingAnimationCallback(this));
	}

	/**
	 * True in any of the three scroll modes, so the first, undecided SCROLLING state also counts.
	 */
	private boolean isScrolling() {
		return TouchMode.SCROLLING == scrollState || TouchMode.SCROLLING_X == scrollState
				|| TouchMode.SCROLLING_Y == scrollState;
	}

	/**
	 * Walks the active set's columns in ColumnIdComparator order. brightestValue takes the count
	 * of the last column with a live value, and brightestColumn is the first event-source column
	 * without one. Both go to the name prompt, and the column may be null. Needs an active data
	 * set.
	 */
	private void updateMeterRow() {
		boolean found = false;
		DataSet activeDataSet = DataWorld.getActiveDataSet();

		String brightestColumn = null;
		int brightestValue = 0;

		List<String> columns = activeDataSet.copyColumnIds();
		Collections.sort(columns, new ColumnIdComparator(this));

		for (String columnId : columns) {
			DataColumn2 thermoColumn = DataWorld.getColumn(columnId);
			if (thermoColumn.getLiveValue() != null) {
				brightestValue = thermoColumn.getCount(true);
				continue;
			}
			if (!found) {
				if (!thermoColumn.isEventSource()) {
					continue;
				}

				brightestColumn = columnId;
				found = true;
			}

		}

		getGtmBaseActivity().promptForColumnName(brightestColumn, brightestValue);
	}

	/**
	 * @param column
	 *            zero-offset
	 * @param row
	 *            zero-offset
	 */
	public Point getCellPoint(int column, int row) {
		Point point = new Point();
		point.x = getColumnX(column);
		int offset = scrollY / rowHeight;
		point.y = headerHeight + (row - offset) * rowHeight;
		return point;
	}

	public void clearMeterTexts() {
		meterTexts.clear();
	}

	/**
	 * Writes text into the column at a flat index, inserting when insert is set, then remeasures
	 * that column's width from the visible rows and refreshes the executives; an index with no
	 * column is ignored.
	 */
	public void setCellValue(int column, int row, String text, boolean insert) {
		DataColumn2 colInfo = DataWorld.getColumn(getColumnKey(column));

		if (null != colInfo) {

			getGtmBaseActivity().setOptionsMenuDirty(true);
			colInfo.setText(getGtmBaseActivity(), row, text,
					insert);

			updateColumnWidth(colInfo, null);
			getGtmBaseActivity().refreshExecutives();
		}
	}

	public void scrollByOffset(int dx, int dy, boolean ignoreLimit) {
		LogSettings
				.log(LogCategory.Table, (String) null,
						(Object) ("scrolling x by " + dx + " from " + scrollX + " max " + maxScrollX));
		int prevScrollY = scrollY;
		int prevScrollX = scrollX;

		scrollX += dx;

		// Horizontal scroll is clamped to 0..maxScrollX.
		scrollX = Math.min(scrollX, maxScrollX);

		// compensate for rounding overscroll past beginning
		scrollX = Math.max(0, scrollX);

		// blank rows don't scroll until the data fills the view
		if (visibleRowCount - 1 < dataCount
				|| scrollY != 0) {

			scrollY += dy;
			scrollY = Math.min(scrollY, maxScrollY);
			scrollY = Math.max(0, scrollY);
		}
		if (prevScrollX != scrollX || prevScrollY != scrollY) {
			invalidate();
		}
	}

	/**
	 * Width is the widest visible cell text plus two paddings, at least the title rect width plus
	 * padding and at least minCellWidth. E.g. text 70 and padding 3 give 76, and a 90 px title
	 * raises it to 96.
	 */
	public void updateColumnWidth(DataColumn2 column,
			Integer previousWidth) {
		// calculate column width and save value
		int cellWidth = 0;
		int offset = Math.max(0, scrollY / rowHeight);
		// Only rows from the top visible row through visibleRowCount rows below it are measured,
		// stopping at the column's last value.
		for (int i = offset; i <= visibleRowCount + offset; ++i) {
			if (i >= column.getCount(true)) {
				break;
			}
			String value = column.getCellText(getContext(),
					i);
			cellWidth = Math.max(cellWidth,
					(int) cellTextPaint.measureText(value));
		}

		// apply padding to cell
		cellWidth += cellPadding * 2;

		// check max between column text & calculated width
		Rect rect = titleRects.get(column.getUniqueId());

		if (null != rect) {
			int height = rect.width() + cellPadding * 2;
			cellWidth = Math.max(cellWidth, height);
		}

		// make tap target at least minimum size
		cellWidth = Math.max(cellWidth, minCellWidth);

		columnWidths.put(column.getUniqueId(), cellWidth);
	}

	/**
	 * Takes effect at the next recalcLayout, when measureDataSetHeader runs.
	 */
	public void setShowDataSetHeader(boolean showDataSetHeader) {
		this.showDataSetHeader = showDataSetHeader;
	}

	/**
	 * Returns false only when the row is already in view; recalcLayout keeps a pending row scroll
	 * until then. Row 0 scrolls straight to the top. A row below the view scrolls down by the rows
	 * past the last, e.g. offset 2, 14 visible, row 20 scrolls 4 rows. With no visible rows
	 * nothing moves and true is returned.
	 */
	public boolean scrollToRow(int row) {
		boolean needToScrollLater = true;

		// if can scroll to top..
		if (row == 0 && scrollY != 0) {
			scrollY = 0;

		} else if (visibleRowCount > 0) {
			int offset = scrollY / rowHeight;
			int lastOffset = offset + visibleRowCount;

			if (row < offset) {
				scrollY -= (offset - row) * rowHeight;

			} else if (row > lastOffset) {

				scrollY += (row - lastOffset) * rowHeight;
			} else {
				needToScrollLater = false;
			}

		}

		return needToScrollLater;
	}

	/**
	 * Turns on the footer meter and sets up the meter paints that initView skipped when the style
	 * was NONE; footer geometry follows at the next recalcLayout.
	 */
	public void setFooterStyle() {
		this.meterStyle = RowSection.FOOTER;
		Resources res = getContext().getResources();

		meterBkPaint.setColor(res.getColor(ColorResources.thermometer_bk));
		meterBkPaint.setStyle(Paint.Style.FILL);
		meterBkPaint.setAntiAlias(true);

		meterTextPaint.setColor(res.getColor(ColorResources.table_header_text));
		meterTextPaint.setTextSize(headerTextSize);
		meterTextPaint.setAntiAlias(true);
	}

	/**
	 * Moves editing right to the next manual or event-source cell, wrapping to column 0 of the
	 * next row. E.g. with columns [time, m1] where only m1 is manual, from (1, 4) it reaches (1,
	 * 5). The search stops after one try per column, and the first column reached must exist.
	 */
	public void selectNextCell(int columnIndex, int rowIndex) {

		int horizontalOffset = columnIndex + 1;
		int verticalOffset = rowIndex;

		int setColumnCount = DataWorld.getColumnIdsSorted().size();

		String columnKey = getColumnKey(horizontalOffset);

		if (TextUtils.isEmpty(columnKey)) {
			verticalOffset++;
			columnKey = getColumnKey(0);
			horizontalOffset = 0;
		}

		DataColumn2 colInfo = DataWorld.getColumn(columnKey);
		// skip cells that can't be edited
		int safetyCounter = 0;
		while (!(colInfo.isManual() || colInfo.isEventSource())
				&& safetyCounter < setColumnCount) {

			horizontalOffset++;
			if (TextUtils.isEmpty(getColumnKey(horizontalOffset))) {
				verticalOffset++;
				horizontalOffset = 0;
			}

			columnKey = getColumnKey(horizontalOffset);

			colInfo = DataWorld.getColumn(columnKey);
			safetyCounter++;
		}

		if (!TextUtils.isEmpty(columnKey) && null != colInfo) {
			if ((colInfo.isManual() || colInfo.isEventSource())) {
				// In keep mode the meter prompt replaces the inline editor.
				if (getGtmBaseActivity().getTableExecutive().isKeepMode()) {
					updateMeterRow();
				} else {

					getGtmBaseActivity().getTableExecutive().startCellEdit(
							getCellPoint(horizontalOffset, verticalOffset),
							getCellSize(horizontalOffset), horizontalOffset,
							verticalOffset);
					invalidate();
				}
			}
		}

	}

	/**
	 * Pastes plain-text clipboard rows and columns starting at the selection's top-left cell,
	 * creating manual columns when the data runs past the last column. Nothing happens without a
	 * selection; without a text clip, one empty value is written at the start cell.
	 */
	public void pasteFromClipboard(boolean firstPass) {
		// get lowest row/column of the selection
		int startRowIndex = Math.min(selectedRowRange[0],
				selectedRowRange[1]);

		int startColumnIndex = Math.min(selectedColumnRange[0],
				selectedColumnRange[1]);

		String delimiter = GraphUtils.getCsvSeparator();
		if (startRowIndex >= 0 && startColumnIndex >= 0) {

			// count visible columns
			int columnsCount = 0;
			// columnsCount is the number of storable columns, the end of the range whose positions
			// shift when columns are inserted.
			List<String> columns = DataWorld.getColumnIdsSorted();
			for (String columnId : columns) {
				DataColumn2 col = DataWorld.getColumn(columnId);
				if (col.isStorable()) {
					columnsCount++;
				}
			}

			// paste data
			ClipboardManager mMgr = (ClipboardManager) getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);

			boolean hasPasteData = mMgr.hasPrimaryClip()
					&& mMgr.getPrimaryClipDescription().hasMimeType(
							ClipDescription.MIMETYPE_TEXT_PLAIN);

			String text = "";
			if (hasPasteData) {
				ClipData clip = mMgr.getPrimaryClip();
				text = clip.getItemAt(0).getText().toString();
			}
			// A space before each line break keeps trailing empty cells, which split would
			// otherwise drop: "1,\n2,3" becomes rows "1, " and "2,3", so the first row yields "1"
			// and "", with the space stripped below.
			String tweakedPasteData = text.replace("\n", " \n");

			String[] rows = tweakedPasteData.split("\n");

			LogSettings.log(LogCategory.Clipboard, null,
					"text FROM Clipboard: '" + text + "'");
			LogSettings.log(LogCategory.Clipboard, null,
					"tweakedPasteData: '" + tweakedPasteData + "'");
			int rowIndex = startRowIndex;
			for (String row : rows) {
				String[] cols = row.split(delimiter);

				// strip the space appended before each line break
				int lastIndex = cols.length - 1;

				if (cols[lastIndex].endsWith(" ")) {
					cols[lastIndex] = cols[lastIndex].substring(0,
							cols[lastIndex].length() - 1);
				}

				if (LogSettings.isEnabled(LogCategory.Clipboard)) {
					LogSettings.log(LogCategory.Clipboard, null,
							"line: '" + row + "'");
					for (String col : cols) {
						LogSettings.log(LogCategory.Clipboard,
								null, "    cell: '" + col
								+ "'");
					}

				}

				// insert new columns for the pasted data
				if (firstPass && isSelectingColumns()) {
					int totalPasteColCount = cols.length;
					DataWorld.getColumnIdsSorted().size();

					List<String> columnIds = new ArrayList<String>();
					for (int i = startColumnIndex; i < columnsCount; i++) {
						columnIds.add(getColumnKey(i));
					}

					for (String columnId : columnIds) {
						DataColumn2 column = DataWorld.getColumn(columnId);
						column.setPosition(column.getPosition() + totalPasteColCount);
					}

					for (int i = 0; i < totalPasteColCount; i++) {
						DataWorld.addManualColumn(getContext(),
								Integer.valueOf(startColumnIndex + i));
					}
					DataWorld.colorColumns(getContext());

					firstPass = false;

				}

				// For a row selection, cells past the pasted width are blanked across the row.
				if (isSelectingRows()) {
					for (int i = cols.length; i < columnsCount; i++) {
						setCellValue(i, rowIndex, "", firstPass);
					}
				}

				int len = cols.length;

				int columns2Index = startColumnIndex;
				for (int i = 0; i < len; i++) {
					String value = cols[i];
					// if not enough columns, add new ones
					String columnKey = getColumnKey(columns2Index);

					// A missing column at this index is created before the value is written.
					if (TextUtils.isEmpty(columnKey)) {
						DataWorld.addManualColumn(getContext(),
								null);
					}

					setCellValue(columns2Index, rowIndex, value, firstPass);

					++columns2Index;
				}
				rowIndex++;
			}
			invalidate();
		}
	}

	/**
	 * Scrolls right to the left edge of the given column of the active set, counting widths within
	 * that set only. E.g. widths 100, 80, 90 and column 3 give 180; from scrollX 50 it scrolls by
	 * 130. It never scrolls left.
	 */
	public boolean scrollToColumn(int column) {
		boolean found = false;
		int scrollToX = 0;
		// found is set only after at least one width was added, so column 1, 0 or less returns
		// false; a positive column needs an active data set.
		if (0 < column) {
			DataSet dataSet = DataWorld.getActiveDataSet();
			int colCounter = 0;
			nested: for (int i = 0; i < dataSet.getColumnCount(); i++) {

				for (String key : dataSet.copyColumnIds()) {
					if (colCounter == (column - 1)) {
						break;
					}

					DataColumn2 columnInfo = DataWorld.getColumn(key);
					if (columnInfo == null || columnWidths == null ||
							columnWidths.isEmpty()) {
						LogSettings
								.log(LogCategory.Regression,
										(String) null,
										(Object) ("unable to find column width for column "
												+ dataSet.getDisplayName() + ": "
												+ (columnInfo != null ? columnInfo.getColumnName() : key)));
					} else {
						scrollToX += columnWidths.get(columnInfo.getUniqueId());
						colCounter++;
					}
					if (colCounter >= (column - 1)) {
						found = true;
						break nested;
					}
				}
				if (colCounter >= (column - 1)) {
					break;
				}
			}
		}

		scrollToX = Math.max(0, scrollToX - scrollX);
		scrollByOffset(scrollToX, 0, false);
		return found;
	}

	/**
	 * measure titles for header
	 */
	public void measureTitles() {

		titleRects.clear();

		titleBlockHeight = 0;

		List<DataColumn2> vc = DataWorld.getAllColumns();

		for (DataColumn2 column : vc) {
			if (!column.isStorable()) {
				continue;
			}

			Rect nameRect = new Rect();
			GraphUtils.getTextBounds(
					column.getColumnName(), titlePaint, nameRect);

			GraphUtils
					.getTextBounds(
							column.getUnitsSuffix(),
							titlePaint,
							tmpRect);

			int width = Math.max(nameRect.width(), tmpRect.width());

			// header and meter text share the same width
			Rect meterRect = meterRects.get(column.getUniqueId());
			if (null != meterRect) {
				width = Math.max(width, meterRect.width());
				// The meter rect is widened to the shared width so header and meter text line up.
				meterRect.set(0, 0, width, meterRect.height());
			}

			nameRect.set(0, 0, width,
					nameRect.height() + tmpRect.height());

			titleBlockHeight = Math.max(titleBlockHeight, nameRect.height());
			titleRects.put(column.getUniqueId(), nameRect);
		}

		titleBlockHeight += headerPadding * 2;

	}

	/**
	 * Selects one cell; note the row argument comes first.
	 */
	public void selectCell(int row, int column) {
		selectedRowRange[0] = selectedRowRange[1] = row;
		selectedColumnRange[0] = selectedColumnRange[1] = column;
		invalidate();
	}

	/**
	 * update layout/geometry for interactions (touch) and rendering (draw)
	 */
	public void recalcLayout() {
		Integer maxTitleWidth = null;

		// When sizesDirty is set, a snapshot of the current state is compared with layoutSnapshot.
		// A difference clears the flag and resets the stored snapshot so measuring proceeds; an
		// unchanged state returns below with the old geometry.
		if (sizesDirty) {

			ViewSnapshot vs = new ViewSnapshot(this);

			// capture current state
			vs.capture();

			// if current state is new, dirty the view
			if (!vs.equals(layoutSnapshot)) {
				sizesDirty = false;
				layoutSnapshot.reset();
			}
		}

		if (sizesDirty) {
			return;
		}

		LogSettings.log(LogCategory.Events, null,
				"calcing sizes");

		// measureMeter must come before measureTitles, which widens the meter rects it builds.
		measureMeter();

		measureDataSetHeader();

		measureTitles();

		headerHeight = meterHeaderHeight + dataSetHeaderHeight
				+ titleBlockHeight;

		// E.g. meter 0, set band 34 and title block 46 give 80, which becomes 48 only if smaller
		// than hitMinSize.
		headerHeight = Math.max(headerHeight, hitMinSize);

		visibleRowCount = (getHeight()
				- footerHeight - headerHeight) / rowHeight;

		dataCount = DataWorld.getMaxRows();

		// A pending column scroll is cleared once scrollToColumn returns true, and a pending row
		// scroll once scrollToRow finds the row in view; otherwise it is tried again on the next
		// layout.
		if (null != pendingColumnScroll) {
			if (scrollToColumn(pendingColumnScroll)) {
				pendingColumnScroll = null;
			}
		}
		if (null != pendingRowScroll) {
			if (!scrollToRow(pendingRowScroll)) {
				pendingRowScroll = null;
			}
		}

		// lastVisibleRow depends on the row offset after the pending scrolls above have moved
		// scrollY.
		firstVisibleRow = scrollY / rowHeight;
		lastVisibleRow = clampRowOffset(firstVisibleRow);

		getGtmBaseActivity().getTableExecutive().getEditorOffset();
		getGtmBaseActivity().getTableExecutive().refreshLayout();

		// Row width is measured after visibleRowCount is known, because the bottom row number
		// sizes it.
		measureRowWidth();

		LogSettings.log(LogCategory.Events, null,
				"row width " + rowWidth);

		measureRowCounts();

		int totalColumnHeight = rowHeight * (totalRowCount);

		if (meterStyle.equals(RowSection.FOOTER)) {
			// With no rows shown, the meter sits under the header; with every visible row filled,
			// it sits at the bottom. Otherwise it sits under the last data row, e.g. 100 + (5 - 2)
			// * 48 - 130 % 48 = 210.
			if (0 == lastVisibleRow) {
				meterTop = headerHeight;
			} else if (visibleRowCount == lastVisibleRow) {
				meterTop = getHeight() - footerHeight;
			} else {
				meterTop = headerHeight + (lastVisibleRow - firstVisibleRow)
						* rowHeight
						- scrollY % rowHeight;
			}
		}
		// E.g. 30 rows of 48 px give 1440, minus an 800 - 100 - 0 viewport is 740; the value is
		// never negative.
		maxScrollY = Math.max(totalColumnHeight
				- (getHeight() - headerHeight - footerHeight), 0);

		contentWidth = rowWidth;

		measureColumnWidths();

		// The editor is repositioned once column widths are known.
		getGtmBaseActivity().getTableExecutive().positionCellEditor();
		
		// add the width of the columns we are showing
		for (int i = 0; i < DataWorld.getAllColumns().size(); i++) {
			String columnId = getColumnKey(i);
			
			if (TextUtils.isEmpty(columnId)) {
				continue;
			}
			
			// skip derived columns
			if((DataWorld.getColumn(columnId) instanceof PairedSeries)) {
				continue;
			}
			contentWidth += columnWidths.get(columnId);
			
		}
		maxScrollX = Math.max(contentWidth - getWidth(), 0);

		LogSettings.log(LogCategory.Events, null,
				"total width " + contentWidth + " getWidth() "
				+ getWidth());

		// fill the view
		if (getGtmBaseActivity().shouldFillWidth()
				&& !sizesDirty
				&& DataWorld.getActiveDataSet() != null) {

			int setSize = DataWorld.getActiveDataSet().getColumnCount();

			Integer minColumnWidth = Integer.MAX_VALUE;

			String contestDataSetId = DataWorld.getActiveDataSet().getId();

			int startPos = 0;
			Iterator it = columnWidths.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry) it.next();
				String columnId = (String) pairs.getKey();
				DataColumn2 column = DataWorld.getColumn(columnId);

				if (column.getDataSetId().equals(contestDataSetId)) {
					// add 1 for the column border
					startPos = startPos + (Integer) pairs.getValue() + 1;
					minColumnWidth = Math.min(minColumnWidth, (Integer) pairs.getValue());

					if (null == maxTitleWidth) {
						maxTitleWidth = (int) titlePaint.measureText(column
								.getColumnName());
					} else {
						maxTitleWidth = Math.max(maxTitleWidth, (int) titlePaint
								.measureText(column.getColumnName()));
					}
				}
			}

			// if more room than columns, expand to fill
			boolean fillsRemainingSpace = startPos < getWidth() - rowWidth;
			// E.g. view 600, rowWidth 60 and active widths 100, 120, 80 give startPos 303 < 540,
			// and width = 541 / 3 = 180. Since 180 is above 80 and fits the titles, every column
			// becomes 180 and contentWidth 60 + 180 * 3 = 600.
			if (fillsRemainingSpace) {
				int width = (getWidth() - rowWidth + 1)
						/ DataWorld.getActiveDataSet().copyColumnIds().size();

				boolean canScale = width > minColumnWidth
						&& maxTitleWidth <= width;
				if (canScale) {
					// Every entry in columnWidths is set, including columns of other data sets.
					Iterator iter = columnWidths.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry pairs = (Map.Entry) iter.next();
						pairs.setValue(width);
					}

					List<DataColumn2> columns = DataWorld
							.getAllColumns();

					int sum = rowWidth;
					for (DataColumn2 column : columns) {
						if (!(column instanceof PairedSeries)) {
							sum += width;
						}

					}
					sum = rowWidth
							+ width
							* (DataWorld.getAllColumns().size() - DataWorld
									.countGraphColumns());

					contentWidth = sum;
					maxScrollX = Math.max(contentWidth - getWidth() - 1, 0);

					meterWidth = DataWorld.getActiveDataSet().getColumnCount()
							* width;
				} else {
					// widen every column by the same amount to fit
					int assignWidth = 0;
					contentWidth = rowWidth;
					int excess = ((getWidth() - startPos - rowWidth) / setSize);
					Iterator iter = columnWidths.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry pairs = (Map.Entry) iter.next();
						assignWidth = (Integer) pairs.getValue() + excess;

						contentWidth = assignWidth + contentWidth;
						pairs.setValue(excess + (Integer) pairs.getValue());
					}

					maxScrollX = contentWidth - getWidth();
					meterWidth = contentWidth - rowWidth;
				}

			}

		}
	}

	/**
	 * Copy selected range to clipboard as delimited plaintext. Empty range
	 * copies empty text.
	 */
	public void copyToClipboard() {
		// get lowest row/column selection and start
		int startRowIndex = Math.min(selectedRowRange[0],
				selectedRowRange[1]);
		int endRowIndex = Math.max(selectedRowRange[0], selectedRowRange[1]);

		int startColumnIndex = Math.min(selectedColumnRange[0],
				selectedColumnRange[1]);
		int endColumnIndex = Math.max(selectedColumnRange[0],
				selectedColumnRange[1]);

		String delimiter = GraphUtils.getCsvSeparator();
		StringBuilder text = new StringBuilder();

		// Writes rows start to end, cells joined by the CSV separator and each row ending in a
		// newline; cells past a column's end are empty. With a comma, two rows over two columns
		// where the second column has one value give "1,2\n3,\n". Null columns add nothing, not
		// even a separator.
		if (startRowIndex >= 0) {
			// save selection content
			for (int j = startRowIndex; j <= endRowIndex; ++j) {
				for (int i = startColumnIndex; i <= endColumnIndex; ++i) {
					DataColumn2 column = DataWorld.getColumn(getColumnKey(i));
					if (column != null) {
						String textValue;
						if (j < column.getCount(true)) {
							textValue = column.getCellText(
									getContext(), j);
						} else {
							// row beyond the end of this column
							textValue = "";
						}
						text.append(textValue);
						if (i < endColumnIndex) {
							text.append(delimiter);
						}
					}
				}

				text.append("\n");
			}
		}

		ClipboardManager clipMgr = (ClipboardManager) getContext()
				.getSystemService(Context.CLIPBOARD_SERVICE);

		final String title = getContext().getString(StringResources.ga_clip_header);
		ClipData clip = ClipData.newPlainText(title, text.toString());
		clipMgr.setPrimaryClip(clip);

		if (LogSettings.isEnabled(LogCategory.Clipboard)) {
			LogSettings.log(LogCategory.Clipboard, null,
					"Copy text TO Clipboard: '" + text.toString()
							+ "'");
		}

	}

	/**
	 * Delete cell contents of selected range, rows or columns.
	 */
	public void deleteSelection() {
		// get lowest row/column selection and start
		int startRowIndex = Math.min(selectedRowRange[0],
				selectedRowRange[1]);
		int endRowIndex = Math.max(selectedRowRange[0], selectedRowRange[1]);

		int startColumnIndex = Math.min(selectedColumnRange[0],
				selectedColumnRange[1]);
		int endColumnIndex = Math.max(selectedColumnRange[0],
				selectedColumnRange[1]);

		// fill out column list
		List<String> columns = new ArrayList<String>();

		for (int i = startColumnIndex; i <= endColumnIndex; ++i) {
			columns.add(getColumnKey(i));
		}

		Set<DataColumn2> undoResizeColumns = new HashSet<DataColumn2>();

		// delete data or remove columns
		if (TouchMode.SELECTING_ROWS == selectionMode) {

			for (int j = startRowIndex; j <= endRowIndex; ++j) {
				for (int i = startColumnIndex; i <= endColumnIndex; ++i) {
					DataColumn2 colInfo = DataWorld
							.getColumn(getColumnKey(i));
					if (null != colInfo) {
						if (startRowIndex < colInfo.getCount(true)) {
							colInfo.removeValueAt(startRowIndex);
							undoResizeColumns.add(colInfo);
						}
					}
				}
			}

		} else if (TouchMode.SELECTING_COLUMNS == selectionMode
				|| TouchMode.SELECTING_ALL == selectionMode) {
			List<String> incoming = new ArrayList<String>();

			for (int i = startColumnIndex; i <= endColumnIndex; ++i) {
				incoming.add(getColumnKey(i));
			}

			for (String columnId : incoming) {

				DataWorld.removeColumn(columnId);

			}
		} else {
			for (int j = startRowIndex; j <= endRowIndex; ++j) {
				for (int i = startColumnIndex; i <= endColumnIndex; ++i) {
					DataColumn2 colInfo = DataWorld
							.getColumn(getColumnKey(i));
					if (null != colInfo) {
						if (j < colInfo.getCount(true)) {
							colInfo.clearValueAt(j);
							undoResizeColumns.add(colInfo);
						}
					}
				}
			}
		}

		// Columns that lost values get their widths remeasured.
		for (DataColumn2 colInfo : undoResizeColumns) {
			updateColumnWidth(colInfo, null);
		}

		// create a manual data set if no column is visible
		boolean allEvents = true;
		for (DataColumn2 column : DataWorld
				.getAllColumns()) {
			if (column.isStorable()) {
				allEvents = false;
				break;
			}

		}
		if (allEvents) {
			ManualSensor.createManualDataSet(getContext());
		}

		getGtmBaseActivity().setOptionsMenuDirty(true);

		for (String colId : columns) {
			getGtmBaseActivity().notifyExecutivesColumn(colId);
		}

		invalidate();
	}

	/**
	 * -1 in every slot is the no-selection marker checked by copy and paste.
	 */
	public void clearSelection() {
		// clear selection
		selectedRowRange[0] = selectedRowRange[1] = -1;
		selectedColumnRange[0] = selectedColumnRange[1] = -1;
		invalidate();

	}

	public int getHeaderHeight() {
		return headerHeight;
	}

	public int getRowWidth() {
		return rowWidth;
	}

	/**
	 * onDraw returns before recalcLayout while this map is empty, so drawing resumes only after a
	 * width is put back, e.g. by updateColumnWidth or a direct recalcLayout call.
	 */
	public void clearColumnWidths() {
		columnWidths.clear();
	}

	/**
	 * False as soon as any existing column in the range is not manual. With no selection both
	 * bounds are -1, and getColumnKey(-1) yields the first visible column, so the answer then
	 * reflects that column.
	 */
	public boolean isSelectionEditable() {
		boolean editable = true;

		int startColumnIndex = Math.min(selectedColumnRange[0],
				selectedColumnRange[1]);
		int endColumnIndex = Math.max(selectedColumnRange[0],
				selectedColumnRange[1]);

		for (int i = startColumnIndex; i <= endColumnIndex; ++i) {
			DataColumn2 colInfo = DataWorld.getColumn(getColumnKey(i));
			if (null != colInfo) {
				if (!colInfo.isManual()) {
					editable = false;
					break;
				}
			}
		}

		return editable;
	}

	public boolean isSelectingColumns() {
		return TouchMode.SELECTING_COLUMNS == selectionMode;
	}

	public boolean isSelectingRows() {
		return TouchMode.SELECTING_ROWS == selectionMode;
	}

	@Override
	public final void onDraw(Canvas canvas) {

		// only draw when the table is shown
		if (getGtmBaseActivity()
				.getViewState().equals(DisplayMode.TABLE)
				|| getGtmBaseActivity().getViewState()
						.equals(DisplayMode.TABLE_GRAPH)) {
		} else {
			return;
		}

		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}

		if (DataWorld.isLoading()) {
			return;
		}

		if (columnWidths.isEmpty()) {
			return;
		}

		// clear previous background
		canvas.drawRect(0, 0, getWidth(), getHeight(), unusedBkPaint);

		// Layout runs on every draw, subject to the sizesDirty gate.
		recalcLayout();

		drawHeaders(canvas);
		drawCells(canvas);
		if (meterStyle.equals(RowSection.FOOTER)
				&& getGtmBaseActivity().getTableExecutive().isMeterVisible()) {
			drawFooterMeter(canvas);
		}

		canvas.drawLine(getWidth(), 0, getWidth(), getHeight() - 1, borderPaint);

		// Applying the editor offset after drawing invalidates again while the offset is nonzero,
		// so the movement continues over later frames.
		applyFling();
		
		getGtmBaseActivity().getTableExecutive().onTableDrawn();

		// Reports the row-number width and header height to the controller as one space-separated
		// string.
		getGtmBaseActivity()
				.getTableExecutive().setLayoutInfo(rowWidth + " " + headerHeight);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Wall-clock time of this event, compared with lastEventTime to derive fling velocity.
		long time = System.currentTimeMillis();

		GraphTableController gtLibTicker = getGtmBaseActivity().getTableExecutive();

		gtLibTicker.drawer.stopUpdates();

		switch (event.getActionMasked()) {
		// A second pointer going down restarts the gesture from its position, just as a first down
		// does.
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			touchDown = true;
			touchMoved = false;
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			// A new touch closes the clipboard bar of the last selection before a new one starts.
			getGtmBaseActivity().finishActionMode();

			getGtmBaseActivity().getTableExecutive().setTouching(true);
			// use plain scroll state in order to allow the user to select
			// a cell by holding still.
			scrollState = TouchMode.SCROLLING;
			selectionMode = TouchMode.SCROLLING;
			scrollTimer.start();

			longPressTimer.stop();
			getGtmBaseActivity().getTableExecutive().setUserScrolling(true);
			break;

		case MotionEvent.ACTION_UP:
			// A tap is a down and up with no accepted drag while still in a scroll mode.
			if (touchDown && !touchMoved && isScrolling()) {

				int colNum = getColumnForX(touchDownX);
				int rowNum = getRowForY(touchDownY);
				if (colNum >= 0 && rowNum >= 0) {
					DataColumn2 colInfo = DataWorld.getColumn(getColumnKey(colNum));
					if (null != colInfo) {

						// Only manual or event-source cells react. Outside keep mode the tap
						// always opens the editor. In keep mode it prompts for a name only when
						// not collecting and the touch started above the footer meter; otherwise
						// it does nothing.
						if (colInfo.isManual() || colInfo.isEventSource()) {

							if (!isTouchInFooter(event)
									&& getGtmBaseActivity().getTableExecutive().isKeepMode()
									&& !getGtmBaseActivity().isCollecting()) {
								getGtmBaseActivity().promptForColumnName(
										colInfo.getUniqueId(), rowNum);
							} else if (!getGtmBaseActivity().getTableExecutive().isKeepMode()
									&& !getGtmBaseActivity().isCollecting()) {
								getGtmBaseActivity().getTableExecutive().startCellEdit(
										getCellPoint(colNum, rowNum),
										getCellSize(colNum), colNum, rowNum);
							} else if (!getGtmBaseActivity().getTableExecutive().isKeepMode()) {
								getGtmBaseActivity().getTableExecutive().startCellEdit(
										getCellPoint(colNum, rowNum),
										getCellSize(colNum), colNum, rowNum);
							}
						}

					}

				} else if (colNum >= 0
						&& touchDownY < dataSetHeaderHeight + titleBlockHeight) {
					// tap on a column header
					onHeaderClicked(colNum);
				}
			} else if (touchDown && !isScrolling()) {

				getGtmBaseActivity().startEditMode();

			} else if (touchDown) {
				longPressTimer.start();
			}

			touchDown = false;
			touchMoved = false;
			scrollState = TouchMode.SCROLLING;
			scrollTimer.stop();
			break;

		// Cancel resets touch state like up, but also clears the controller's touching flag.
		case MotionEvent.ACTION_CANCEL:
			touchDown = false;
			touchMoved = false;
			scrollState = TouchMode.SCROLLING;
			scrollTimer.stop();
			getGtmBaseActivity().getTableExecutive().setTouching(false);
			break;

		case MotionEvent.ACTION_MOVE:

			final boolean dragAccepted = touchDown
					&& GraphUtils.isDragging(getContext(),
							touchMoved, touchDownX, touchDownY, event);

			// 1) do nothing if no drag detected
			// 2) select columns or rows if a selection is active
			// 3) scroll otherwise
			if (dragAccepted) {
				int currentX = (int) event.getX();
				int currentY = (int) event.getY();
				scrollTimer.stop();
				if (isScrolling()) {
					// The first accepted drag fixes the axis: dx 30 and dy 10 scroll horizontally
					// for the rest of the gesture.
					if (TouchMode.SCROLLING == scrollState) {
						int deltaX = Math.abs(touchDownX - currentX);
						int deltaY = Math.abs(touchDownY - currentY);
						// the first drag direction decides the scroll axis
						if (deltaX > deltaY) {
							scrollState = TouchMode.SCROLLING_X;
						} else {
							scrollState = TouchMode.SCROLLING_Y;
						}
					}

					// Incremental offset from the previous point: a finger moving 20 px left
					// scrolls 20 px right.
					scrollByOffset(TouchMode.SCROLLING_X == scrollState ? touchDownX
							- currentX : 0, TouchMode.SCROLLING_Y == scrollState ? touchDownY
									- currentY : 0, false);
					float dt = (time - lastEventTime);
					// guard against zero-delta animation
					if (0.0f < dt) {
						flingVelocityX = TouchMode.SCROLLING_X == scrollState ? ((currentX
								- touchDownX) / dt) : 0.0f;
						flingVelocityY = TouchMode.SCROLLING_Y == scrollState ? ((currentY
								- touchDownY) / dt) : 0.0f;
					}

				} else {

					// dragged outside of header/first column, don't
					// select columns/rows anymore
					if (TouchMode.SELECTING_ALL == scrollState) {
						if (touchDownX > rowWidth
								|| touchDownY > dataSetHeaderHeight
										+ titleBlockHeight) {

							scrollState = TouchMode.SELECTING_CELLS;
						}

					}
					// Moves only the free end of the range; the anchor set by startSelection stays
					// put.
					if (TouchMode.SELECTING_COLUMNS != scrollState) {

						selectedRowRange[1] = getRowForY(currentY);

					}

					if (TouchMode.SELECTING_ROWS != scrollState) {

						selectedColumnRange[1] = getColumnForX(currentX);

					}

				}
				invalidate();
				// The new point becomes the reference for the next delta and the next velocity.
				touchDownX = currentX;
				touchDownY = currentY;
				touchMoved = true;
			}

			break;
		}
		lastEventTime = time;

		return true;
	}

}
