/*
 * Pairs integer arrays of attribute values with index constants that point into them. Each
 * NAME_attr constant is a position in the array NAME, so reordering an array changes which
 * attribute every index selects. The VST indexes cover 0 to 31 exactly once, one per array slot.
 */
package com.bratelix.android.gtmlib;

public final class StyleableResources {
	/**
	 * Holds two entries. buttonBarStyle reads slot 0 (ending 968) and buttonBarButtonStyle reads
	 * slot 1 (ending 969).
	 */
	public final static int[] ButtonBarContainerTheme = new int[]{2130771968, 2130771969};
	public final static int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
	public final static int ButtonBarContainerTheme_buttonBarStyle = 0;
	/**
	 * Holds 32 consecutive values, one per VST_ index below. For example, VST_textColor is 2 and
	 * selects VST[2], which ends in 972; VST_strViewStringVal is 31 and selects the last value,
	 * ending in 2001.
	 */
	public final static int[] VST = new int[]{2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977,
			2130771978, 2130771979, 2130771980, 2130771981, 2130771982, 2130771983, 2130771984, 2130771985,
			2130771986, 2130771987, 2130771988, 2130771989, 2130771990, 2130771991, 2130771992, 2130771993,
			2130771994, 2130771995, 2130771996, 2130771997, 2130771998, 2130771999, 2130772000, 2130772001};
	/**
	 * The index constants are listed by name, not by position. Adding an attribute means growing
	 * the array and giving the new slot an index not already used.
	 */
	public final static int VST_decorationPadding = 7;
	public final static int VST_fitLineWidth = 11;
	public final static int VST_flagHitExpansion = 14;
	public final static int VST_flagTextSize = 5;
	public final static int VST_keepCellTextSize = 28;
	public final static int VST_keepHeaderPadding = 26;
	public final static int VST_keepHeaderTextPadding = 25;
	public final static int VST_keepHeaderTextSize = 27;
	public final static int VST_keepHitMinSize = 30;
	public final static int VST_keepeMinCellWidth = 29;
	public final static int VST_legendLineWidth = 10;
	public final static int VST_liveReadoutTextSize = 4;
	public final static int VST_orientation = 0;
	public final static int VST_pointSize = 13;
	public final static int VST_predictionLineWidth = 9;
	public final static int VST_strViewStringVal = 31;
	public final static int VST_tableCellPadding = 15;
	public final static int VST_tableCellTextSize = 18;
	public final static int VST_tableCustomizeColumnWidths = 21;
	public final static int VST_tableHeaderPadding = 16;
	public final static int VST_tableHeaderTextSize = 17;
	public final static int VST_tableHitMinSize = 20;
	public final static int VST_tableMeterStyle = 24;
	public final static int VST_tableMinCellWidth = 19;
	public final static int VST_tableShowBlankRows = 23;
	public final static int VST_tableShowDataSetHeader = 22;
	public final static int VST_text = 1;
	public final static int VST_textBlockTextSize = 6;
	public final static int VST_textColor = 2;
	public final static int VST_textSize = 3;
	public final static int VST_tickLineWidth = 12;
	public final static int VST_traceLineWidth = 8;
}
