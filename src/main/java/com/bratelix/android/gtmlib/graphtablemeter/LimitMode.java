/*
 * Three constants, SMALLER, LARGER and NONE, with no behavior attached.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

enum LimitMode {
  SMALLER,
  LARGER,
  NONE
}
