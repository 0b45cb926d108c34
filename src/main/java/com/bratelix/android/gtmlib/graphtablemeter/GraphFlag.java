/*
 * Draws a vertical marker line at an x-axis world value on a GraphView, with a boxed label showing
 * that x value, and lets the user move it by touch. draw snaps the stored value to the nearest
 * data x through computeValue, paints the line and label, and records hitRect. onTouch tests
 * presses against hitRect, so a flag can only be pressed after it has been drawn. A vertical drag
 * moves only the label's y, a horizontal drag changes the value, and a tap without a drag goes to
 * the owning helper. read and write persist value, labelY and alignRight in the same order.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GraphFlag {
    /**
     * Shared by every flag; draw sets its stroke width and color each time before drawing, so no
     * flag depends on what another left in it.
     */
    private static Paint linePaint = new Paint();

    static {
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * World x on the base axis. Drawing and hit testing use the nearest data value to it, not this
     * raw value.
     */
    private Double value;
    /**
     * Screen y of the top of the label box, in pixels. onTouch clamps it so the box stays inside
     * the background rect.
     */
    private int labelY = 20;
    private boolean alignRight = true;
    private GraphHelper helper;
    private boolean pressed = false;
    private boolean verticalDrag;
    /**
     * Set on press as value minus the world x under the finger, so the flag does not jump to the
     * finger; e.g. value 10.0 and finger at world 9.5 give 0.5, and moving the finger to world
     * 12.0 then gives value 12.5.
     */
    private double dragOffset;
    private float dragStartX;
    private float dragStartY;
    private boolean moving;
    /**
     * textRect grown by flagHitExpansion on each side, set only when draw finds the flag inside
     * the background rect; otherwise draw leaves it as it was.
     */
    private Rect hitRect = new Rect();
    /**
     * Output of GraphUtils.drawTextBox: the screen box of the label as last drawn.
     */
    private Rect textRect = new Rect();


    public GraphFlag(GraphHelper iHelper) {
        helper =  iHelper;
    }

    /**
     * Maps each trace column to its base column with DataWorld.findBaseColumn and keeps the one
     * whose format GraphUtils.compareFormats ranks highest. The first column seeds the choice, and
     * a later one replaces it only when it compares strictly greater, so ties keep the earlier
     * column. Returns null when there are no trace columns.
     */
    private DataColumn2 findFirstColumn(GraphView graphView) {
        String firstTraceTickFormat = null;
        DataColumn2 firstTraceColumn = null;
        for (DataColumn2 column : graphView.getTraceColumns()) {
            DataColumn2 traceColumn = DataWorld.findBaseColumn(graphView.getBaseColumn(), column);
            String format = traceColumn.getFormat();
            if (firstTraceColumn == null || GraphUtils.compareFormats(format, firstTraceTickFormat) > 0) {
                firstTraceTickFormat = format;
                firstTraceColumn = traceColumn;
            }
        }
        return firstTraceColumn;
    }

    /**
     * Copies only the persisted fields; drag state and both rects start empty, so the copy cannot
     * be pressed until it is drawn.
     */
    public GraphFlag copyWith(GraphHelper newHelper) {
        GraphFlag newFlag = new GraphFlag(newHelper);
        newFlag.value = value;
        newFlag.labelY = labelY;
        newFlag.alignRight = alignRight;
        return newFlag;
    }


    public Double getValue() {
        return value;
    }

    /**
     * Snaps the stored value with DataWorld.nearestValue, using the view's base column, trace
     * columns and x-axis mode. A null result means there is no position, and draw and getPixelX
     * both return early on it.
     */
    public Double computeValue(GraphView graphView) {
        return  DataWorld.nearestValue(value,
                graphView.getBaseColumn(),
                graphView.getTraceColumns(),
                graphView.getPersistent().xAxisMode);
    }

    public void setLabelY(int newY) {
        labelY = newY;
    }

    /**
     * Field order must match write: a leading long (written as 0) is read and discarded, then the
     * double, int and boolean.
     */
    public void read(DataInputStream inp) throws IOException {
        GraphUtils.readLong(inp);
        value = GraphUtils.readDouble(inp);
        labelY = GraphUtils.readInt(inp);
        alignRight = GraphUtils.readBoolean(inp);
    }

    public void write(DataOutputStream outp) throws IOException {
        GraphUtils.writeLong(outp, 0L);
        GraphUtils.writeDouble(outp, value);
        GraphUtils.writeInt(outp, labelY);
        GraphUtils.writeBoolean(outp, alignRight);
    }


    public void setValue(Double newValue) {
        value = newValue;
    }

    public void setAlignRight(boolean newAlignRight) {
        alignRight = newAlignRight;
    }

    /**
     * Returns true only when the snapped x falls inside the background rect, edges included. Only
     * in that case are the line, the label and hitRect updated; selected picks the line color.
     */
    public boolean draw(Canvas canvas, GraphView graphView, Double flagValue, boolean selected) {
        Double nearest = computeValue(graphView);
        if (nearest == null) return false;
        Integer pixelX = (int) graphView.worldToScreen(true, nearest);
        Rect bkRect = graphView.getBkRect();
        if (pixelX >= bkRect.left && pixelX <= bkRect.right) {
            linePaint.setStrokeWidth(graphView.tickLineWidth);
            linePaint.setStrokeWidth(graphView.tickLineWidth * 2);
            linePaint.setColor(graphView.getContext().getResources().getColor(
                    selected ? ColorResources.graph_flag_line_selected : ColorResources.graph_flag_line
            ));
            canvas.drawLine(pixelX, bkRect.top, pixelX, bkRect.bottom, linePaint);
            Resources resources = graphView.getContext().getResources();
            DataColumn2 firstTraceColumn = findFirstColumn(graphView);
            List<String> lines = new ArrayList<>();
            List<Integer> textSizes = new ArrayList<>();
            String tickValue = firstTraceColumn.formatWithUnits(graphView.getContext(), nearest);
            // In row-number mode the label shows the raw Double via String.valueOf; in other modes
            // it shows the column's formatted value with units.
            lines.add(graphView.getPersistent().xAxisMode.equals(XAxisMode.X_MODE_ROWNUM) ?
                    String.valueOf(nearest) :
                    tickValue);
            Anchor anchor = alignRight ? Anchor.TopRight : Anchor.TopLeft;
            // A single line of text, two size units smaller than flagTextSize.
            textSizes.add(graphView.flagTextSize - 2);
            GraphUtils.drawTextBox(canvas,
                    graphView.getContext(),
                    lines,
                    pixelX, labelY,
                    anchor,
                    textSizes,
                    resources.getColor(ColorResources.graph_flag_text_color),
                    helper.getFlagColor(),
                    0, 0,
                    graphView.decorationPadding,
                    bkRect, textRect);
            // E.g. textRect (100, 20, 160, 40) with expansion 10 gives a hit area of (90, 10, 170,
            // 50).
            hitRect.set(textRect);
            hitRect.left   -= graphView.flagHitExpansion;
            hitRect.right  += graphView.flagHitExpansion;
            hitRect.top    -= graphView.flagHitExpansion;
            hitRect.bottom += graphView.flagHitExpansion;
            return true;
        }
        return false;
    }
    public boolean onTouch(GtmBaseActivity activity, GraphView graphView, MotionEvent ev) {
        boolean handled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // Only a single-pointer press can start a drag. ACTION_POINTER_DOWN always comes
                // with two or more pointers, so it never passes this test.
                if (1 == ev.getPointerCount() && hitRect.contains(x, y)) {
                    pressed = true;
                    dragStartX = ev.getX();
                    dragStartY = ev.getY();
                    moving = false;
                    verticalDrag = false;
                    dragOffset = value - graphView.screenToWorld(true, ev.getX());
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing moves until GraphUtils.isDragging accepts the motion; moving is passed
                // back in once it is set.
                if (pressed && GraphUtils.isDragging(activity, moving, dragStartX, dragStartY, ev)) {
                    // The direction is fixed at the first drag step and kept for the whole
                    // gesture: vertical when |dy| > |dx|. E.g. dx 5, dy 12 is vertical, and a tie
                    // goes horizontal.
                    if (!moving) verticalDrag = Math.abs(dragStartY - ev.getY()) > Math.abs(dragStartX - ev.getX());
                    moving = true;
                    if (verticalDrag) {
                        labelY = (int) ev.getY();

                        Rect bkRect = graphView.getBkRect();
                        labelY = Math.max(labelY, bkRect.top);
                        // The min is applied last, so the bottom limit wins if the box is taller
                        // than the background. E.g. top 0, bottom 500, text height 40 and finger
                        // at 480 give labelY 460.
                        labelY = Math.min(labelY, bkRect.bottom - textRect.height());
                        // done is false for a label move and true for a value move.
                        helper.onFlagMoved(graphView, this, false);
                    } else {
                        value = graphView.screenToWorld(true, ev.getX()) + dragOffset;
                        RectF bounds = graphView.getBounds();
                        // Keeps the value within the graph's world bounds on x.
                        value = Math.min(Math.max(value, bounds.left), bounds.right);
                        helper.onFlagMoved(graphView, this, true);
                    }
                    graphView.getGtmBaseActivity().setOptionsMenuDirty(true);
                    graphView.invalidate();
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a press released without any drag counts as a tap; every UP clears pressed.
                if (pressed && !moving) {
                    helper.onTap(activity, graphView);
                    handled = true;
                }
                pressed = false;
                break;
        }
        return handled;
    }

    public int getLabelY() {
        return labelY;
    }

    /**
     * Uses the same snapping and truncation as draw; returns null when no nearest value exists.
     */
    public Integer getPixelX(GraphView graphView) {
        Double nearest = computeValue(graphView);
        if (nearest == null) return null;
        return (int) graphView.worldToScreen(true, nearest);
    }

    /**
     * Uses the same inclusive background-rect test that draw uses to decide whether to paint.
     */
    public boolean isVisible(GraphView graphView) {
        Rect bkRect = graphView.getBkRect();
        Integer pixelX = getPixelX(graphView);
        return pixelX != null && pixelX >= bkRect.left && pixelX <= bkRect.right;
    }
}
