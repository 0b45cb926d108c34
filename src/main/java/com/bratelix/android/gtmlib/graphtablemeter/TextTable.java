/*
 * Holds label/value rows for one trace and measures and draws them. measure must run before
 * drawRows because it fills each row's height and value offset and the table's total height.
 * drawRows steps through those with the same per-row padding, and TableMeter calls the two in that
 * order.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bratelix.android.gtmlib.ColorResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// rows of label/value text drawn beside a bar in the trace's color
public class TextTable {
    /**
     * Passed unchanged to Paint.setColor when drawing the bar.
     */
    public int color;
    private float totalHeight;
    private List rows = new ArrayList();

    public float drawRows(GraphView gv, Canvas canvas, int x, int y, Paint paint) {
        int yText;
        Resources resources = gv.getContext().getResources();
        int gray = resources.getColor(ColorResources.gray);
        int black = resources.getColor(ColorResources.black);
        paint.setColor(color);
        paint.setStrokeWidth(gv.traceLineWidth);
        // The bar runs from one padding below the table's top to one padding above its bottom.
        canvas.drawLine(x + gv.decorationPadding, y + gv.decorationPadding, x + gv.decorationPadding, y + totalHeight - gv.decorationPadding, paint);
        paint.setTextSize(gv.textBlockTextSize);
        paint.setStrokeWidth(0);
        yText = y;
        int valueLeft = x + gv.decorationPadding * 2;
        // Labels start after the bar indent plus the tick line width.
        int labelLeft = valueLeft + gv.tickLineWidth;
        for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
            TableRow tableRow = (TableRow) iterator.next();
            yText += tableRow.rowHeight;
            paint.setColor(gray);
            canvas.drawText(tableRow.label, labelLeft, yText, paint);
            if (tableRow.value != null) {
                paint.setColor(black);
                // The value starts right after the label's measured width with no extra gap, so
                // labels that need spacing must carry it themselves.
                canvas.drawText(tableRow.value, labelLeft + tableRow.valueOffset, yText, paint);
            }
            yText += gv.decorationPadding;
        }
        return totalHeight;
    }

    public void measure(GraphView gv, Paint paint, Rect rect) {
        totalHeight = 0;
        paint.setTextSize(gv.textBlockTextSize);
        paint.setStrokeWidth(0);
        int maxRight = 0;
        for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
            TableRow tableRow = (TableRow) iterator.next();
            GraphUtils.getTextBounds(tableRow.label, paint, rect);
            // valueOffset is the label's own width, so each value sits right after its label
            // rather than in a shared column.
            tableRow.valueOffset = rect.width();
            tableRow.rowHeight = rect.height();
            if (tableRow.value != null) {
                GraphUtils.getTextBounds(tableRow.value, paint, rect);
                tableRow.valueWidth = rect.width();
                tableRow.rowHeight = Math.max(tableRow.rowHeight, rect.height());
            } else {
                tableRow.valueWidth = 0;
            }
            maxRight = Math.max(maxRight, tableRow.valueOffset + tableRow.valueWidth);
            totalHeight += tableRow.rowHeight + gv.decorationPadding;
        }
        rect.set(0, 0, gv.decorationPadding * 4 + gv.traceLineWidth + maxRight, (int) totalHeight);
    }

    public void addRow(final String label, final String value) {
        rows.add(new TableRow(this, label, value));
    }

    /**
     * Plain text form: one line per row, with the value after a space when there is one.
     */
    public void appendTo(final StringBuilder buf) {
        for (Iterator iterator = rows.iterator(); iterator.hasNext(); ) {
            TableRow row = (TableRow) iterator.next();
            buf.append(row.label);
            if (row.value != null) {
                buf.append(" ").append(row.value);
            }
            buf.append("\n");

        }
    }
}
