/*
 * Seven named display modes, from NONE to a combined table-and-graph layout.
 */
package com.bratelix.android.gtmlib.dataworld;

public enum DisplayMode {
    NONE,
    METER_DIGITAL,
    TABLE,
    GRAPH_1,
    GRAPH_2,
    GRAPH_3,
    TABLE_GRAPH;

}
