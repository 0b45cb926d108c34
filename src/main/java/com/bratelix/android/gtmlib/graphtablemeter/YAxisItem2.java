/*
 * Data for one drawer row: a columnId and a display name, with checked starting false. An empty
 * columnId makes the adapter draw the row as a header.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

/**
 * Item in list for YAxisDrawerAdapter2
 */
public class YAxisItem2 {
    final GraphTableController owner;
    public String columnId;
    public String name;
    public boolean checked;

    public YAxisItem2(GraphTableController owner, String columnId, String name) {
        this.owner = owner;
        this.checked = false;
        this.columnId = columnId;
        this.name = name;
    }
}
