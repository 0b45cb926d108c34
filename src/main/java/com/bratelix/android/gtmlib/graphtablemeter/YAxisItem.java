/*
 * One entry of the y-axis drawer. An empty columnId makes it a header whose columnName is shown as
 * the title; checked starts false.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public class YAxisItem {
    public boolean checked;
    public String columnId;
    public String columnName;
    final GraphTableMeter gtm;

    public YAxisItem(GraphTableMeter gtm, String id, String columnName) {
        this.gtm = gtm;
        checked = false;
        this.columnId = id;
        this.columnName = columnName;
    }

}
