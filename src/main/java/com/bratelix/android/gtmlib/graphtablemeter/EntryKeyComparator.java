/*
 * Orders Map.Entry objects by their Double keys in ascending order, so fitCalibration can sort
 * points by raw reading; any key that is not a Double fails the cast.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import java.util.Comparator;

class EntryKeyComparator implements Comparator {
    final GwCalibrationDialogFragment owner;

    EntryKeyComparator(GwCalibrationDialogFragment owner) {
        this.owner = owner;
    }

    public int compareEntries(java.util.Map.Entry o1, java.util.Map.Entry o2) {
        return Double.compare((Double) o1.getKey(), (Double) o2.getKey());
    }

    @Override
    public int compare(Object o, Object t1) {
        return compareEntries((java.util.Map.Entry) o, (java.util.Map.Entry) t1);
    }
}
