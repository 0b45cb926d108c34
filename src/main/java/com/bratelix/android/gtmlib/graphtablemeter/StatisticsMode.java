/*
 * Four named statistics settings; no behavior is attached to them here.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public enum StatisticsMode {
    NONE,
    BOTH,
    MEAN_WINDOW,
    X_ONLY,
}
