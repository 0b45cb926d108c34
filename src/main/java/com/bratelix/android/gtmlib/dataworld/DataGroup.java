/*
 * Mutable record of a column group: id, name, position and an ordered list of column ids that
 * starts empty; toString prints each field on its own indented line.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.util.ArrayList;
import java.util.List;

public class DataGroup {
    public List<String> columnIds = new ArrayList<String>();
    public String id;
    public String name;
    public int position;
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("   id: ").append(id).append('\n');
        sb.append("   columnIds: ").append(columnIds).append('\n');
        sb.append("   name: ").append(name).append('\n');
        sb.append("   position: ").append(position).append('\n');
        return sb.toString();
    }
}
