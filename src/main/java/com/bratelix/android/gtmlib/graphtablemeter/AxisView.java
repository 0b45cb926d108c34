package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.DimenResources;
import com.bratelix.android.gtmlib.StyleableResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;

import java.util.ArrayList;
import java.util.List;

/**
 * The x or y axis beside a GraphView: its range and columns live in the SavedState given to
 * setPersistent, and it draws the tick marks and tick labels that AxisTickCalculator computes.
 * The offsets are the lengths at each end of this view that lie outside the plot (left and right
 * for the x axis, top and bottom for the y axis), so ticks line up with the graph's grid lines.
 * The y axis is vertical: its orientation attribute is vertical (1), or without the attribute its
 * id is y_axis.
 */
public class AxisView extends View {
    public SavedState model = new SavedState();
    public final AxisTickCalculator ticks = new AxisTickCalculator(this);

    /** The orientation attribute: 0 horizontal, 1 vertical, -1 not given (decided by the id). */
    private final int orientation;
    private int startOffset;
    private int endOffset;
    private GraphView graph;
    private GraphThermometer thermometer;

    private final Paint tickPaint = new Paint();
    private final Paint textPaint = new Paint();
    private final Rect textBounds = new Rect();
    private final int tickLength;
    private final int minWidth;

    public AxisView(Context context) {
        this(context, null);
    }

    public AxisView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        int orientation = -1;
        int textSize = 24;
        int tickLineWidth = 1;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.VST);
            orientation = a.getInt(StyleableResources.VST_orientation, orientation);
            textSize = a.getDimensionPixelSize(StyleableResources.VST_textSize, textSize);
            tickLineWidth = a.getDimensionPixelSize(StyleableResources.VST_tickLineWidth, tickLineWidth);
            a.recycle();
        }
        this.orientation = orientation;
        tickLength = res.getDimensionPixelSize(DimenResources.graph_tick_line_width);
        minWidth = res.getDimensionPixelSize(DimenResources.y_axis_tick_minwidth);

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(tickLineWidth);
        tickPaint.setColor(res.getColor(ColorResources.graph_tick_line));

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(res.getColor(ColorResources.graph_axes_labels));
    }

    private boolean isVertical() {
        return orientation == 1 || (orientation == -1 && getId() == ViewIds.y_axis);
    }

    /** The axis state is shared with the graph's settings, so changes here are saved with them. */
    public void setPersistent(SavedState state) {
        model = state;
        ticks.computeTicks();
        invalidate();
    }

    public void attachGraph(GraphView graph) {
        this.graph = graph;
    }

    public void attachThermometer(GraphThermometer thermometer) {
        this.thermometer = thermometer;
    }

    public double getRangeMin() {
        return model.min;
    }

    public double getRangeMax() {
        return model.max;
    }

    /**
     * Returns true when the range changed; the ticks are then recomputed and the axis and its
     * thermometer redrawn.
     */
    public boolean setRange(double min, double max) {
        if (min == model.min && max == model.max) {
            return false;
        }
        model.min = min;
        model.max = max;
        ticks.computeTicks();
        invalidate();
        if (thermometer != null) {
            thermometer.invalidate();
        }
        return true;
    }

    /** The bounds as the user typed them in the options dialog. */
    public void setRangeUser(String minUser, String maxUser) {
        model.label = minUser;
        model.unit = maxUser;
    }

    public String getRangeMinUser() {
        return model.label;
    }

    public String getRangeMaxUser() {
        return model.unit;
    }

    public List<String> getColumnIds() {
        return model.columnIds;
    }

    public void setColumn(DataColumn2 column) {
        model.columnIds.clear();
        model.columnIds.add(column.getUniqueId());
    }

    public void setColumns(List<DataColumn2> columns) {
        model.columnIds.clear();
        for (DataColumn2 column : columns) {
            model.columnIds.add(column.getUniqueId());
        }
    }

    public void reset() {
        ticks.computeTicks();
        requestLayout();
        invalidate();
    }

    /**
     * Start and end offsets in pixels; null leaves that end as it is. Returns true when either
     * changed.
     */
    public boolean setOffsets(Integer start, Integer end) {
        boolean changed = false;
        if (start != null && start.intValue() != startOffset) {
            startOffset = start.intValue();
            changed = true;
        }
        if (end != null && end.intValue() != endOffset) {
            endOffset = end.intValue();
            changed = true;
        }
        if (changed) {
            invalidate();
        }
        return changed;
    }

    /**
     * Rescales the range so the world values under the two old finger positions sit under the two
     * new ones. Only this axis's coordinate of each finger is given. Nothing changes when the
     * fingers share a coordinate or would flip the axis.
     */
    public void pinch(ArrayList<Float> oldPoints, ArrayList<Float> newPoints) {
        if (graph == null || oldPoints.size() < 2 || newPoints.size() < 2) {
            return;
        }
        float old0 = oldPoints.get(0).floatValue();
        float old1 = oldPoints.get(1).floatValue();
        float new0 = newPoints.get(0).floatValue();
        float new1 = newPoints.get(1).floatValue();
        if (old0 == old1 || new0 == new1) {
            return;
        }
        boolean isX = !isVertical();
        double world0 = graph.screenToWorld(isX, old0);
        double world1 = graph.screenToWorld(isX, old1);
        // world = a + b * screen through the two new finger positions
        double b = (world1 - world0) / (new1 - new0);
        double a = world0 - b * new0;
        Rect plot = graph.getBkRect();
        double min = isX ? a + b * plot.left : a + b * plot.bottom;
        double max = isX ? a + b * plot.right : a + b * plot.top;
        if (max > min) {
            setRange(min, max);
        }
    }

    /** Position of a world value along this view: x from the left, y from the top. */
    private float toPosition(double value) {
        double span = model.max - model.min;
        if (isVertical()) {
            int length = getHeight() - startOffset - endOffset;
            return (float) (startOffset + (model.max - value) / span * length);
        }
        int length = getWidth() - startOffset - endOffset;
        return (float) (startOffset + (value - model.min) / span * length);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
        if (isVertical() && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int width = Math.max(minWidth, (int) textPaint.measureText("-0000.00") + tickLength
                    + getPaddingLeft() + getPaddingRight());
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), getMeasuredHeight());
        } else if (!isVertical() && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = fm.bottom - fm.top + tickLength + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (model.max <= model.min) {
            return;
        }
        ticks.computeTicks();
        String format = GraphUtils.formatTicks(ticks.majorTicks);
        for (Object tick : ticks.minorTicks) {
            drawTick(canvas, ((Double) tick).doubleValue(), tickLength / 2);
        }
        for (Object tick : ticks.majorTicks) {
            double value = ((Double) tick).doubleValue();
            if (drawTick(canvas, value, tickLength)) {
                drawLabel(canvas, value, String.format(format, Double.valueOf(value)));
            }
        }
    }

    /** Draws a tick on the plot side of the axis; returns false when it lies outside the plot. */
    private boolean drawTick(Canvas canvas, double value, int length) {
        float pos = toPosition(value);
        if (isVertical()) {
            if (pos < startOffset - 1 || pos > getHeight() - endOffset + 1) {
                return false;
            }
            canvas.drawLine(getWidth() - length, pos, getWidth(), pos, tickPaint);
        } else {
            if (pos < startOffset - 1 || pos > getWidth() - endOffset + 1) {
                return false;
            }
            canvas.drawLine(pos, 0, pos, length, tickPaint);
        }
        return true;
    }

    private void drawLabel(Canvas canvas, double value, String label) {
        float pos = toPosition(value);
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        if (isVertical()) {
            // Right-aligned against the ticks, vertically centred on the tick and kept inside the
            // view.
            float x = getWidth() - tickLength - textBounds.width() - 2;
            float y = pos + textBounds.height() / 2f;
            y = Math.max(textBounds.height(), Math.min(getHeight(), y));
            canvas.drawText(label, x, y, textPaint);
        } else {
            float x = pos - textBounds.width() / 2f;
            x = Math.max(0, Math.min(getWidth() - textBounds.width(), x));
            canvas.drawText(label, x, tickLength - textPaint.getFontMetrics().top, textPaint);
        }
    }
}
