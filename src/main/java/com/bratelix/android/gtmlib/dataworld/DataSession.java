/*
 * Snapshot of a data session: whether it can be controlled and whether it is collecting, plus its
 * columns, its sets (held as DataGroup) and its views, each list with its own timestamp. The lists
 * start empty and the description and id start as empty strings. hasLeftTraceColumn searches the
 * views, and toString prints every field followed by each nested object's own toString.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSession {
    public boolean canControl;
    public boolean isCollecting;
    public long columnListTimeStamp;
    public List<DataColumn> columns = new ArrayList<DataColumn>();
    public long requestTimeStamp;
    public String sessionDesc="";
    public String sessionID="";
    public List<DataGroup> sets = new ArrayList<DataGroup>();
    public long viewListTimeStamp;
    public List<DataView> views= new ArrayList<DataView>();

    /**
     * Returns true at the first view whose left-trace id list contains colID; right-trace lists
     * are not searched. An empty views list gives false.
     */
    public boolean hasLeftTraceColumn(String colID) {
        Iterator iter = views.iterator();
        while (iter.hasNext()) {
            DataView element = (DataView)iter.next();
            // contains compares with equals, so a null colID matches only a null entry.
            if (element.leftTraceColIDs.contains(colID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("canControl ").append(canControl).append('\n');
        sb.append("isCollecting ").append(isCollecting).append('\n');
        sb.append("columnListTimeStamp ").append(columnListTimeStamp).append('\n');
        sb.append("columns: \n");
        Iterator iter = this.columns.iterator();
        while(iter.hasNext()) {
            sb.append(((DataColumn)iter.next()).toString()).append('\n');
        }
        sb.append("requestTimeStamp ").append(requestTimeStamp).append('\n');
        sb.append("sessionDesc ").append(sessionDesc).append('\n');
        sb.append("sessionID ").append(sessionID).append('\n');
        sb.append("sets: \n");
        // The single raw iterator is reused for each list, so each cast has to match that list's
        // element type.
        iter = this.sets.iterator();
        while(iter.hasNext()) {
            sb.append(((DataGroup)iter.next()).toString()).append('\n');
        }
        sb.append("viewListTimeStamp ").append(viewListTimeStamp).append('\n');
        sb.append("views: \n");
        iter = this.views.iterator();
        while(iter.hasNext()) {
            sb.append(((DataView)iter.next()).toString()).append('\n');
        }
        return sb.toString();
    }
}
