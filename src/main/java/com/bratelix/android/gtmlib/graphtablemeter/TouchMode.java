/*
 * Seven touch states: three scrolling variants and four selection scopes.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

enum TouchMode {
    SCROLLING,
    SCROLLING_X,
    SCROLLING_Y,
    SELECTING_CELLS,
    SELECTING_ROWS,
    SELECTING_COLUMNS,
    SELECTING_ALL
}
