/*
 * A plain View with the three standard constructors. update, refresh and reset have empty bodies,
 * so they do nothing unless a subclass overrides them.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MeterView extends View {
  public MeterView(final Context context) {
    super(context);
  }

  public MeterView(final Context context, final AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public MeterView(final Context context, final AttributeSet attributeSet, final int i) {
    super(context, attributeSet, i);
  }

  public void update() {
  }

  public void refresh() {
  }

  public void reset() {
  }
}
