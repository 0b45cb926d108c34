/*
 * Holds one graph's saved range, label, unit and column ids, and resets, copies or serializes
 * them. writeTo and readFrom use the same field order: version, min, label, max, unit, count, then
 * the ids. Any change must therefore be made in both.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SavedState {
    public double min = 0;
    public String label = "";
    public double max = 0;
    public String unit = "";

    public ArrayList<String> columnIds = new ArrayList<String>();

    public void reset() {
        max = 0;
        min = 0;
        label = "";
        unit = "";
        columnIds.clear();
    }


    /**
     * The ids are copied into this object's own list rather than shared, so later edits to other's
     * list do not affect this one.
     */
    public void copyFrom(SavedState other) {
        min = other.min;
        label = other.label;
        max = other.max;
        unit = other.unit;
        columnIds.clear();
        for (String s : other.columnIds) {
            columnIds.add(s);
        }
    }

    public void readFrom(DataInputStream in) throws IOException {
        // file version, not used
        GraphUtils.readLong(in);

        min = GraphUtils.readDouble(in);
        label = GraphUtils.readString(in);
        max = GraphUtils.readDouble(in);
        unit = GraphUtils.readString(in);

        // Cleared first so a read replaces the columnIds; a count of 0 or less leaves the list empty.
        columnIds.clear();
        int count = GraphUtils.readInt(in);
        for (int i = 0; i < count; i++) {
            String s = GraphUtils.readString(in);
            columnIds.add(s);
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // The version is written as 0, and readFrom reads and discards it.
        GraphUtils.writeLong(out, 0L);
        GraphUtils.writeDouble(out, min);
        GraphUtils.writeString(out, label);
        GraphUtils.writeDouble(out, max);
        GraphUtils.writeString(out, unit);

        // The count comes first, then each id, matching the loop in readFrom.
        GraphUtils.writeInt(out, columnIds.size());
        for (String s : columnIds) {
            GraphUtils.writeString(out, s);
        }
    }


}
