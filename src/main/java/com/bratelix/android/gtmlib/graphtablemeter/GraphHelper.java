/*
 * Abstract base for graph helpers that own a draggable annotation text box, a flag color, a random
 * key and a selected state. readHelper restores a helper by reading a class-name string, choosing
 * the matching subclass and then calling readFrom. write emits only the fields, without that name,
 * so whatever saves a helper must write the class name first. drawText paints the annotation
 * relative to a screen x and records touchRect, which handleTouch then hit-tests to drag the box
 * by changing its offsets or to report a tap.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.sensor.SensorUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class GraphHelper {
    /**
     * Written as the first long by write; readFrom reads it and discards it.
     */
    private static final Long version = 0L;

    private float downX, downY;
    private float lastX, lastY;
    private boolean touching;
    /**
     * Package-visible so other drawing code can fill it. handleTouch hit-tests against it.
     */
    final Rect touchRect = new Rect();
    private boolean moved;
    private String text = "";
    private int flagColor;
    /**
     * After drawTextBox adjusts the box, this holds the box's centre x minus the graph x.
     */
    private float offsetX;
    /**
     * After drawTextBox adjusts the box, this holds the box's top minus (background top +
     * decorationPadding).
     */
    private float offsetY;
    private String key;
    private boolean selected;

    /* package */ GraphHelper(Context context) {
        // Each new helper gets a random key and the default flag background color from resources.
        key = SensorUtils.randomId();
        flagColor = context.getResources().getColor(ColorResources.graph_flag_bk_color);
    }

    /* package */ GraphHelper() {
    }

    /**
     * Matches by substring, so a fully qualified name ending in GraphHelperExamine selects that
     * subclass. Any other name is logged and throws AssertionError before any fields are read.
     */
    public static GraphHelper readHelper(DataInputStream inp) throws IOException {
        String className = GraphUtils.readString(inp);
        GraphHelper helper = null;
        if (className.contains("GraphHelperExamine")) {
            helper = new GraphHelperExamine();
        } else if (className.contains("GraphHelperSelection")) {
            helper = new GraphHelperSelection();
        }
        if (helper == null) {
            Log.e("GraphHelper", "Cannot red helper");
            throw new AssertionError();
        }
        helper.readFrom(inp);
        return helper;
    }
    public abstract GraphHelper copy();

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public abstract void setPosition(int pos);

    /**
     * Appends five "label: value" lines; flagColor is written as a decimal int.
     */
    public void appendDescription(Context context, GraphView graphView, StringBuilder sb) {
        sb.append("Annotation: ").append(text).append("\n");
        sb.append("Annotation offsetX: ").append(offsetX).append("\n");
        sb.append("Annotation offsetY: ").append(offsetY).append("\n");
        sb.append("Selected: ").append(selected).append("\n");
        sb.append("Flag color: ").append(flagColor).append("\n");
    }

    public abstract void draw(Canvas canvas, GraphView graphView);

    /* package */ void drawText(Canvas canvas, GraphView graphView, int graphX, Rect graphBkRect) {
        // No box and no touchRect update for null or empty text.
        if (TextUtils.isEmpty(text)) return;
        Resources resources = graphView.getContext().getResources();
        int backgroundColor = resources.getColor(ColorResources.graph_annotation_bk);
        int textColor = resources.getColor(ColorResources.graph_annotation_text);
        int left = (int) (graphX + offsetX);
        // The vertical reference point; offsetY is measured from here.
        int alignBottom = graphBkRect.top + graphView.decorationPadding;
        int top = (int) (alignBottom + offsetY);
        // When drawTextBox reports that it moved the box, both offsets are rebuilt from touchRect
        // so the next frame starts at the adjusted spot. E.g. graphX 200 and centerX 230 give
        // offsetX 30; top 50 and alignBottom 40 give offsetY 10.
        if (GraphUtils.drawTextBox(canvas, text, left, top, graphBkRect, Layout.Alignment.ALIGN_CENTER, graphView.liveReadoutTextSize, textColor, backgroundColor, graphView.decorationPadding, touchRect)) {
            setOffsetX(touchRect.centerX() - graphX);
            setOffsetY(touchRect.top - alignBottom);
        }
    }

    public void onAttach(GraphView graphView) {
    }

    public void onFlagMoved(GraphView graphView, GraphFlag graphFlag, boolean done) {
    }

    public abstract void onTap(GtmBaseActivity activity, GraphView graphView);

    /* package */ void write(DataOutputStream out) throws IOException {
        // Field order must match readFrom.
        GraphUtils.writeLong(out, version);
        GraphUtils.writeString(out, text);
        GraphUtils.writeFloat(out, offsetX);
        GraphUtils.writeFloat(out, offsetY);
        GraphUtils.writeString(out, key);
        GraphUtils.writeInt(out, flagColor);
    }

    public void setKey(String newKey) {
        key = newKey;
    }

    public void setSelected(boolean sel) {
        selected = sel;
    }

    public boolean isHitAt(double x) {
        // Base helpers never report a hit at any x.
        return false;
    }

    public abstract boolean onTouch(GtmBaseActivity activity, GraphView graphView, MotionEvent ev);
    public String getKey() {
        return key;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public void drawHighlight(Canvas canvas, GraphView graphView) {
    }

    /* package */ void readFrom(DataInputStream inp) throws IOException {
        // Skips the version long.
        GraphUtils.readLong(inp);
        text = GraphUtils.readString(inp);
        offsetX = GraphUtils.readFloat(inp);
        offsetY = GraphUtils.readFloat(inp);
        key = GraphUtils.readString(inp);
        flagColor = GraphUtils.readInt(inp);
    }


    public void setText(String newText) {
        text = newText;
    }

    /* package */ boolean handleTouch(GtmBaseActivity activity, GraphView graphView, MotionEvent ev) {
        boolean handled = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                // Hit-tests touchRect from the last drawText or examine label. It starts empty, so
                // text that was never drawn cannot be pressed.
                if (1 == ev.getPointerCount() && touchRect.contains(x, y)) {
                    touching = true;
                    // downX/downY feed the drag threshold, and lastX/lastY give the per-move
                    // delta.
                    lastX = downX = ev.getX();
                    lastY = downY = ev.getY();
                    moved = false;
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap fires only for a press released without any drag; every UP ends the touch.
                if (touching && !moved) {
                    onTap(activity, graphView);
                    handled = true;
                }
                touching = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touching && GraphUtils.isDragging(activity, moved, downX, downY, ev)) {
                    moved = true;
                    float curX = ev.getX();
                    float curY = ev.getY();
                    // Offsets grow by the step since the last move; e.g. lastX 100 and curX 112
                    // add 12 to offsetX.
                    offsetX += curX - lastX;
                    offsetY += curY - lastY;
                    lastX = curX;
                    lastY = curY;
                    activity.setOptionsMenuDirty(true);
                    graphView.invalidate();
                    handled = true;
                }
                break;
        }
        return handled;
    }

    public String getText() {
        return text;
    }

    public void onTextChanged(String newText) {
    }

    public boolean isSelected() {
        return selected;
    }

    public int getFlagColor() {
        return flagColor;
    }

    public void onDetach() {
    }

    public boolean hasText() {
        // Uses the same emptiness rule that drawText uses to skip drawing.
        return !TextUtils.isEmpty(text);
    }


}
