package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;

import java.util.List;

/**
 * A thermometer beside the graph's y axis showing the live value of the graph's first trace: a
 * tube filled from the bottom up to that value on the y axis range, with a bulb below it. The
 * graph and its y axis redraw it when data or the range change.
 */
public class GraphThermometer extends View {
    private GraphView graph;
    private final Paint tubePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint bulbPaint = new Paint();
    private final Paint bulbLinePaint = new Paint();
    private final RectF rect = new RectF();

    public GraphThermometer(Context context) {
        this(context, null);
    }

    public GraphThermometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        tubePaint.setColor(res.getColor(ColorResources.thermometer_bk));
        tubePaint.setAntiAlias(true);
        fillPaint.setColor(res.getColor(ColorResources.thermometer_fg));
        fillPaint.setAntiAlias(true);
        bulbPaint.setColor(res.getColor(ColorResources.thermometer_oval_bk));
        bulbPaint.setAntiAlias(true);
        bulbLinePaint.setColor(res.getColor(ColorResources.thermometer_oval_line));
        bulbLinePaint.setStyle(Paint.Style.STROKE);
        bulbLinePaint.setAntiAlias(true);
    }

    public void setGraph(GraphView graph) {
        this.graph = graph;
    }

    /**
     * The filled share of the tube (0..1) for the first trace's live value on the y axis range, or
     * null when there is no graph, no trace, no live value or no range.
     */
    Double getLevel() {
        if (graph == null || graph.getYAxis() == null) {
            return null;
        }
        List<DataColumn2> traces = graph.getTraceColumns();
        if (traces.isEmpty() || traces.get(0).getLiveValue() == null) {
            return null;
        }
        double min = graph.getYAxis().getRangeMin();
        double max = graph.getYAxis().getRangeMax();
        if (max <= min) {
            return null;
        }
        double level = (traces.get(0).getLiveValue().doubleValue() - min) / (max - min);
        return Math.max(0d, Math.min(1d, level));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= width) {
            return;
        }
        float left = getPaddingLeft();
        float tubeWidth = width / 2f;
        float tubeLeft = left + (width - tubeWidth) / 2f;
        float top = getPaddingTop();
        float bulbTop = top + height - width;
        // The tube runs from the top down into the bulb.
        rect.set(tubeLeft, top, tubeLeft + tubeWidth, bulbTop + width / 2f);
        canvas.drawRoundRect(rect, tubeWidth / 2f, tubeWidth / 2f, tubePaint);
        Double level = getLevel();
        if (level != null) {
            float fillTop = (float) (bulbTop - level.doubleValue() * (bulbTop - top));
            rect.set(tubeLeft, fillTop, tubeLeft + tubeWidth, bulbTop + width / 2f);
            canvas.drawRect(rect, fillPaint);
        }
        rect.set(left, bulbTop, left + width, bulbTop + width);
        canvas.drawOval(rect, level != null ? fillPaint : bulbPaint);
        canvas.drawOval(rect, bulbLinePaint);
    }
}
