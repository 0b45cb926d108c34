/*
 * One label and an optional value for a TextTable, plus the offset, width and height that
 * TextTable.measure fills before drawing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public class TableRow {
    final TextTable owner;
    public final String label;
    public final String value;
    public int valueOffset;
    public int valueWidth;
    public int rowHeight;

    public TableRow(TextTable textTable, String l, String v) {
        owner = textTable;
        label = l;
        value = v;
    }
}
