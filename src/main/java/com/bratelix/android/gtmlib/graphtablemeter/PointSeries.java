/*
 * Records a polyline as a flat list of integer triples: a command (0 for move, 1 for line)
 * followed by x and y. It renders the triples to a Canvas as circles, segments or both. moveTo and
 * lineTo append triples through addEntry, draw picks the renderer from DrawMode, and reset
 * discards everything. The size field counts used slots, three per point, and bounds every loop
 * that reads the list.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class PointSeries {
  private List entries;
  private int size;
  /**
   * Static, so every instance shares one radius, and each constructor call overwrites it for all
   * series, including ones already built.
   */
  private static int pointRadius = 4;

  /**
   * This constructor leaves entries unset, so reset must run before moveTo or lineTo.
   */
  public PointSeries(final int pointRadius) {
    PointSeries.pointRadius = pointRadius;
  }

  public PointSeries(final int pointRadius, final int i) {
    PointSeries.pointRadius = pointRadius;
    reset(i);
  }

  /**
   * Writes its three arguments into slots size, size+1 and size+2 as the command, then x, then y,
   * matching how moveTo and lineTo call it.
   */
  private void addEntry(final int x, final int move, final int draw) {

    if (size >= entries.size()) {
      // expand the array list to hold more entries
      // 3 items added at a time, because points are stored in 3 slots
      // 1st slot holds the command for the point. Value of 0 means move to the point. Value of 1 means draw a line to the point.
      // 2nd and 3rd slots store its actual coordinates
      for (int i = 0; i < 3; i++) {
        entries.add(0);
      }

    }

    entries.set(size, x);
    entries.set(size + 1, move);
    entries.set(size + 2, draw);

    size += 3;
  }

  private void drawLines(final Canvas canvas, final Paint paint) {
    // With exactly one triple there is no segment to draw, so that point becomes a circle whatever
    // its command. With zero triples the loop below draws nothing.
    if (3 == size) {
      // just draw a single point
      int x = (Integer) entries.get(1);
      int y = (Integer) entries.get(2);
      canvas.drawCircle(x, y, pointRadius, paint);
    } else {
      int nextX;
      int nextY;
      int prevX = 0;
      int prevY = 0;
      for (int i = 0; i < size; i += 3) {
        nextX = (Integer) entries.get(i + 1);
        nextY = (Integer) entries.get(i + 2);
        final int m = (Integer) entries.get(i);
        // Only command 1 draws a segment from the previous point. A move just updates the previous
        // point, which starts a new stroke. For example, moveTo(0,0), lineTo(10,0), moveTo(20,5),
        // lineTo(30,5) yields two separate segments.
        if (1 == m) {
          canvas.drawLine(prevX, prevY, nextX, nextY, paint);
        }
        prevX = nextX;
        prevY = nextY;
      }
    }
  }


  private void drawPoints(final Canvas canvas, final Paint paint) {
    int x;
    int y;
    for (int i = 0; i < size; i += 3) {
      x = (Integer) entries.get(i + 1);
      y = (Integer) entries.get(i + 2);
      canvas.drawCircle(x, y, pointRadius, paint);
    }
  }

  public void reset(final int i) {
    // The argument is only an initial capacity of three slots per expected point. The list starts
    // empty and addEntry grows it, so more points than expected still fit.
    entries = new ArrayList(i * 3);
    size = 0;
  }


  public void moveTo(final int x, final int y) {
    addEntry(0, x, y);
  }

  public void lineTo(final int x, final int y) {
    addEntry(1, x, y);
  }

  public void draw(final Canvas canvas, final Paint paint, final DrawMode drawMode) {
    switch (drawMode) {
      case POINTS: {
        drawPoints(canvas, paint);
        break;
      }
      case LINES: {
        drawLines(canvas, paint);
        break;
      }
      case BOTH: {
        drawLines(canvas, paint);
        drawPoints(canvas, paint);
        break;
      }
      default: {
        // nothing...
      }
    }
  }

  public boolean isEmpty() {
    return size == 0;
  }

  /**
   * Prints the point count, then each x, y pair, without the commands. Points (1,2) and (3,4) give
   * "2 [1, 2]  [3, 4] ".
   */
  public String toString() {

    final StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append(size / 3);
    for (int i = 0; i < size; i += 3) {
      stringBuilder.append(" [");
      stringBuilder.append(entries.get(i + 1));
      stringBuilder.append(", ");
      stringBuilder.append(entries.get(i + 2));
      stringBuilder.append("] ");
    }

    return stringBuilder.toString();
  }
}
