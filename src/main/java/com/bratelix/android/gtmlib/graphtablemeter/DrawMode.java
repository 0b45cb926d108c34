package com.bratelix.android.gtmlib.graphtablemeter;

/**
 * How PointSeries renders: circles, joining lines, or lines with circles on top.
 */
public enum DrawMode {
  POINTS, LINES, BOTH
}
