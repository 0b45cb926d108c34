package com.bratelix.android.gtmlib.graphtablemeter;

import java.util.ArrayList;

public class LabelSet {
    /** contains three elements: X, Y, title text */
    public final String[] labels = new String[3];
    /**
     * The list is stored as passed, not copied.
     */
    public final ArrayList entries;
    public LabelSet(String xLabel, String yLabel, String titleText, ArrayList controlList) {
        labels[0] = xLabel;
        labels[1] = yLabel;
        labels[2] = titleText;
        this.entries = controlList;
    }
}
