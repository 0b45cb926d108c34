/*
 * Three x-axis constants, trace, row number and all, with no logic.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public enum XAxisMode {
  X_MODE_TRACE, X_MODE_ROWNUM, X_MODE_ALL
}
