/*
 * Holds a graph's x label, y label and title in a fixed three-slot array, together with a list of
 * entries.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import java.util.List;

public class LabelSet {
    /** contains three elements: X, Y, title text */
    public final String[] labels = new String[3];
    /**
     * The list is stored as given and is not copied.
     */
    public final List entries;
    public LabelSet(String xLabel, String yLabel, String titleText, List controlList) {
        labels[0] = xLabel;
        labels[1] = yLabel;
        labels[2] = titleText;
        this.entries = controlList;
    }
}
