/*
 * Draws and persists a single draggable examine cursor on a graph. For every trace column it finds
 * the row whose x is closest to the cursor, circles the matching point in the column's colour and
 * labels it with its value and units; the same closest-row lookup feeds the plain-text
 * description. Touches go to the cursor flag first and then to the shared helper handling, and the
 * serialized form is a type tag, the base helper state, a placeholder long and the cursor.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.DimenResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GraphHelperExamine extends GraphHelper {
    /**
     * Shared by every instance; draw sets its colour before each circle.
     */
    private static final Paint examinePaint = new Paint();

    private GraphFlag cursor = new GraphFlag(this);

    public GraphHelperExamine() {
    }

    public GraphHelperExamine(Context context, Double minX) {
        super(context);
        setValue(minX);
    }

    @Override
    public GraphHelper copy() {
        GraphHelperExamine result = new GraphHelperExamine();
        // The copy gets a fresh cursor built with copyWith(result), so it is tied to the new
        // helper rather than this one.
        result.cursor = cursor.copyWith(result);
        return result;
    }

    @Override
    public void setPosition(int y) {
        cursor.setLabelY(y);
    }

    @Override
    public void appendDescription(Context context, GraphView view, StringBuilder sb) {
        super.appendDescription(context, view, sb);
        sb.append("Examine points:\n");
        DataColumn2 baseColumn = view.getBaseColumn();
        for (DataColumn2 column : (ArrayList<DataColumn2>) view.getTraceColumns()) {
            DataColumn2 bc = DataWorld.findBaseColumn(baseColumn, column);
            // A negative index means no row was found for this column, and that column is left out
            // of the description.
            int index = DataWorld.closestIndex(cursor.getValue(), bc, column, view.getPersistent().xAxisMode);
            if (index >= 0) {
                Double x = bc.getNumericValueAt(index);
                Double y = column.getNumericValueAt(index);
                sb.append("   ").append(x).append(", ").append(y).append("\n");
            }
        }
    }

    @Override
    public void draw(Canvas canvas, GraphView view) {
        Resources res = view.getContext().getResources();
        boolean xIsRowNum = view.getPersistent().xAxisMode.equals(XAxisMode.X_MODE_ROWNUM);
        ArrayList<DataColumn2> traceColumns = view.getTraceColumns();
        DataColumn2 baseColumn = view.getBaseColumn();

        Rect bk = view.getBkRect();
        Integer labelStartX = null;
        Double valueAtCursor = null;
        for (DataColumn2 column : traceColumns) {
            DataColumn2 bx = DataWorld.findBaseColumn(baseColumn, column);
            int index = DataWorld.closestIndex(cursor.getValue(), bx, column, view.getPersistent().xAxisMode);
            if (index >= 0) {
                Double bc = bx.getNumericValueAt(index);
                // Row numbers are 1-based: a closest index of 4 gives a cursor x of 5.0 in
                // row-number mode.
                Double rowNum = Math.floor(index + 1);
                Double trueCursor = xIsRowNum ? rowNum : bc;
                int size = Math.min(bx.getValidSize(), column.getValidSize());
                for (int ii = 0; ii < size; ii++) {
                    Double bx_i = bx.getNumericValueAt(ii);
                    Double cx_i = column.getNumericValueAt(ii);
                    if (bx_i != null && xIsRowNum) {
                        bx_i = index + 1.0;
                    }
                    if (view == null || bx_i == null || cx_i == null) {
                        continue;
                    }
                    int selX = (int) view.worldToScreen(true, bx_i);
                    // In value mode every row whose base x approximately equals the closest row's
                    // x is marked, so repeated x values each get a circle; in row-number mode only
                    // the row at the closest index matches, and the break below stops the scan
                    // there.
                    if (bx_i != null && cx_i != null &&
                            ((GraphUtils.approxEquals(bx_i, trueCursor) && !xIsRowNum) ||
                                    (xIsRowNum && ii == index))) {
                        Double cy = valueAtCursor = column.getNumericValueAt(ii);
                        // The label box is placed at the first matched point of the first matching
                        // column, while valueAtCursor ends up holding the last matched y and is
                        // passed to the cursor's draw.
                        if (labelStartX == null) {
                            labelStartX = selX;
                        }
                        int selY = (int) view.worldToScreen(false, cy);
                        examinePaint.setColor(column.getFirstIndex());
                        canvas.drawCircle(selX, selY, view.getContext().getResources().getDimensionPixelSize(DimenResources.graph_examine_circle_width), examinePaint);
                        int tempIndex = ii;
                        int color = res.getColor(ColorResources.graph_live_readout_bk);
                        String label = column.getTextWithUnits(view.getContext(), tempIndex, cy);
                        List<String> liveValue = new ArrayList<String>();
                        liveValue.add(label);
                        List<Integer> liveValueSize = new ArrayList<Integer>();
                        liveValueSize.add(view.liveReadoutTextSize);
                        // Anchored CenterRight at selX minus the padding, so the readout box sits
                        // just left of the circle.
                        GraphUtils.drawTextBox(canvas, view.getContext(), liveValue, selX - view.decorationPadding, selY,
                                Anchor.CenterRight, liveValueSize, column.getFirstIndex(), color, 0, 0, view.decorationPadding, bk, touchRect);
                        if (xIsRowNum) {
                            break;
                        }
                    }
                }
            }
        }
        // The helper text is drawn only when the cursor reports itself visible and at least one
        // point matched.
        boolean visible = cursor.draw(canvas, view, valueAtCursor, isSelected());
        if (visible && labelStartX != null) {
            drawText(canvas, view, labelStartX, bk);
        }
    }

    @Override
    public void onTap(GtmBaseActivity gtmBaseActivity, GraphView graphView) {
        gtmBaseActivity.showGraphNote(graphView, getKey());
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        GraphUtils.writeString(out, "GraphHelperExamine");
        super.write(out);
        GraphUtils.writeLong(out, 0L);
        cursor.write(out);
    }

    public void setValue(Double value) {
        cursor.setValue(value);
    }

    @Override
    public boolean onTouch(GtmBaseActivity gtmBaseActivity, GraphView view, MotionEvent event) {
        // The cursor flag gets the first chance at the event; only an unconsumed event falls
        // through to the generic helper handling.
        boolean consumed = cursor.onTouch(gtmBaseActivity, view, event);
        if (!consumed) {
            consumed = handleTouch(gtmBaseActivity, view, event);
        }
        return consumed;
    }

    @Override
    public void readFrom(DataInputStream in) throws IOException {
        super.readFrom(in);
        // skip the value that write() stores as 0
        GraphUtils.readLong(in);
        // A new flag bound to this helper replaces the old one, and fields are read in the order
        // write() put them after its type tag.
        cursor = new GraphFlag(this);
        cursor.read(in);
    }

    public GraphFlag getCursor() {
        return cursor;
    }

    public GraphHelperExamine getSelf() {
        return this;
    }
}
