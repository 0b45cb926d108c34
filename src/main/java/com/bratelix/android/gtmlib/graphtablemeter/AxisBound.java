package com.bratelix.android.gtmlib.graphtablemeter;

/**
 * Indicates the bounds of the GraphViews coordinate system. X-axis is
 * constrained by horizontal bounds. Y-axis is constrained by vertical bounds.
 *
 */
enum AxisBound {
      /**
       * LEFT and RIGHT use the horizontal format. BOTTOM and TOP use the vertical one.
       */
      LEFT,
      RIGHT,
      BOTTOM,
      TOP;
}
