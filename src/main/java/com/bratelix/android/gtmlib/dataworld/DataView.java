/*
 * Mutable description of one data view: a base column with min and max, left and right trace
 * column lists each with bounds, plus title, view type, column id and a line-connection flag.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.util.ArrayList;
import java.util.List;

public class DataView {
    public String baseColID;
    /**
     * The bounds and connectLines are boxed types, so they start as null rather than 0 or false.
     */
    public Double baseMax;
    public Double baseMin;
    public Boolean connectLines;
    public String id;
    public List<String> leftTraceColIDs = new ArrayList<String>();
    public Double leftTraceMax;
    public Double leftTraceMin;
    public List<String> rightTraceColIDs = new ArrayList<String>();
    public Double rightTraceMax;
    public Double rightTraceMin;
    public String title;
    public String viewType;
    public String colID;
    /**
     * Prints the id, column ids, base settings, connectLines, left-trace settings, title and view
     * type; right-trace ids and bounds are not included.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("   id: ").append(id).append('\n');
        sb.append("   colID: ").append(colID).append('\n');
        sb.append("   baseColID: ").append(baseColID).append('\n');
        sb.append("   baseMax: ").append(baseMax).append('\n');
        sb.append("   baseMin: ").append(baseMin).append('\n');
        sb.append("   connectLines: ").append(connectLines).append('\n');
        sb.append("   leftTraceColIDs: ").append(leftTraceColIDs).append('\n');
        sb.append("   leftTraceMax: ").append(leftTraceMax).append('\n');
        sb.append("   leftTraceMin: ").append(leftTraceMin).append('\n');
        sb.append("   title: ").append(title).append('\n');
        sb.append("   viewType: ").append(viewType).append('\n');
        return sb.toString();
    }
}
