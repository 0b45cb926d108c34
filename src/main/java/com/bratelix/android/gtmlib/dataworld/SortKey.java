/*
 * Comparable pairing a string key with a long value. Ordering uses only the value, ascending or
 * reversed when descending, and ignores the key. Comparing with null gives 0, and compareTo throws
 * ClassCastException for other types.
 */
package com.bratelix.android.gtmlib.dataworld;

public class SortKey implements Comparable {
    private final boolean descending;
    private final String key;
    public final Long value;

    public SortKey(String pKey, long pValue, boolean pDescending) {
        this.key=pKey;
        this.value = Long.valueOf(pValue);
        this.descending=pDescending;
    }
    public int compareValue(SortKey another) {
        if (another!=null) {
            // The Long values are unboxed for the < and > tests, so equal values fall through to
            // 0.
            if (this.value < another.value) {
                return descending?1:-1;
            }
            if (this.value > another.value) {
                return descending?-1:1;
            }

        }
        return 0;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareValue((SortKey) o);
    }
}
