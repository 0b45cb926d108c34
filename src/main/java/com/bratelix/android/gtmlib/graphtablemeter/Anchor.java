/*
 * Nine constants that pair Top, Center or Bottom with Left, Center or Right.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

public enum Anchor {
  TopLeft, TopCenter, TopRight,
  CenterLeft, CenterCenter, CenterRight,
  BottomLeft, BottomCenter, BottomRight
}
