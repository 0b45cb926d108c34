package com.bratelix.android.gtmlib.graphtablemeter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Persisted state; the field order in writeTo and readFrom must stay identical.
 */
public class SavedState {
    public double timeOffset = 0;
    public String label = "";
    public double rate = 0;
    public String unit = "";

    public ArrayList<String> items = new ArrayList<String>();

    public void reset() {
        rate = 0;
        timeOffset = 0;
        label = "";
        unit = "";
        items.clear();
    }


    /**
     * Items are copied one by one so the two lists stay independent.
     */
    public void copyFrom(SavedState other) {
        timeOffset = other.timeOffset;
        label = other.label;
        rate = other.rate;
        unit = other.unit;
        items.clear();
        for (String s : other.items) {
            items.add(s);
        }
    }

    /**
     * Reads long, double, string, double, string, then a count and that many strings.
     */
    public void readFrom(DataInputStream in) throws IOException {
        // file version, not used
        GraphUtils.readLong(in);

        timeOffset = GraphUtils.readDouble(in);
        label = GraphUtils.readString(in);
        rate = GraphUtils.readDouble(in);
        unit = GraphUtils.readString(in);

        // Cleared first so a read replaces the items; a count of 0 or less leaves the list empty.
        items.clear();
        int count = GraphUtils.readInt(in);
        for (int i = 0; i < count; i++) {
            String s = GraphUtils.readString(in);
            items.add(s);
        }
    }

    public void writeTo(DataOutputStream out) throws IOException {
        // Version is always written as 0 and skipped on read.
        GraphUtils.writeLong(out, 0L);
        GraphUtils.writeDouble(out, timeOffset);
        GraphUtils.writeString(out, label);
        GraphUtils.writeDouble(out, rate);
        GraphUtils.writeString(out, unit);

        GraphUtils.writeInt(out, items.size());
        for (String s : items) {
            GraphUtils.writeString(out, s);
        }
    }


}
