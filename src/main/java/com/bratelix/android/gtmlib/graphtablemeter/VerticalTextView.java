/*
 * Custom view that draws one line of text rotated to read bottom to top. It can also draw a
 * coloured legend strip beside the text. Each item is a LabelSet with up to three label variants
 * and an optional list of colours. buildText joins the labels for the current variant index.
 * onDraw steps to shorter variants until the text fits the view's height, then draws the legend
 * segments and the rotated text. onMeasure sizes the view from the measured text bounds, with
 * width and height swapped.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.DimenResources;
import com.bratelix.android.gtmlib.StyleableResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provides extra vertical space for string that's rotated 90 degrees to read bottom to top.
 */
public class VerticalTextView
    extends View
{
    /**
     * Kept for GraphUtils.fitText, which gets it on every draw.
     */
    private Context context;
    private final TextPaint textPaint = new TextPaint();
    private final Paint strokePaint = new Paint();
    private final Rect textBounds = new Rect();

    /**
     * Elements must be LabelSet instances, and each one needs labels up to index 2, because onDraw
     * can step textIndex up to 2.
     */
    private List items = new ArrayList();
    /**
     * Set by onDraw, and also used by measureDimension and buildText, so measuring uses the
     * variant chosen by the latest draw.
     */
    private int textIndex;
    private final StringBuilder textBuilder = new StringBuilder();
    private boolean showLegend;

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public VerticalTextView(Context context)
    {
        super(context);
        init(context, null);
    }

    /**
     * Returns the exact size when the parent fixes it. Otherwise it returns the natural size,
     * capped by an AT_MOST limit. Example: 200×20 text bounds give a width of 30 and a height of
     * 200, and a width limit of 25 gives 25.
     */
    private int measureDimension(boolean isVerticalDimension, int measureSpec)
    {
        int result;
        int measureMode = MeasureSpec.getMode(measureSpec);
        int measureSize = MeasureSpec.getSize(measureSpec);
        
        // This call also fills textBounds, which onDraw later uses for its horizontal offset.
        GraphUtils.getTextBounds(buildText(), textPaint, textBounds);

        if (measureMode == MeasureSpec.EXACTLY)
            result = measureSize;
        else
        {
            // The text is rotated, so the horizontal size comes from the text's height plus 10 px,
            // and the vertical size comes from its width.
            if (isVerticalDimension)
                result = textBounds.height() + 10;
            else
                result = textBounds.width();

            if (measureMode == MeasureSpec.AT_MOST)
                result = Math.min(result, measureSize);
        }

        return result;
    }

    /**
     * Joins each item's label at textIndex with single spaces into one reused builder.
     */
    private String buildText()
    {
        textBuilder.setLength(0);

        for (int i = 0; i < items.size(); i++)
        {
            LabelSet labelSet = (LabelSet) items.get(i);
            textBuilder.append(labelSet.labels[textIndex]);
            if (i < items.size() - 1)
                textBuilder.append(" ");
        }

        return textBuilder.toString();
    }

    private void init(Context context, AttributeSet attrs)
    {
        this.context = context;
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(context.getResources().getDimension(DimenResources.textsize_16sp));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The legend stroke width stays 10 px unless a styled attribute sets it. A text size
        // attribute of 0 keeps the 16sp default.
        int legendLineWidth = 10;
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.VST);
            setTextColor(getResources().getColor(ColorResources.graph_axes_labels));
            final int textSize = a.getDimensionPixelOffset(StyleableResources.VST_textSize, 0);
            if (textSize > 0)
                setTextSize(textSize);
            legendLineWidth = a.getDimensionPixelOffset(StyleableResources.VST_legendLineWidth, 10);
            // TypedArray instances must be recycled after use.
            a.recycle();
        }

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(legendLineWidth);
    }

    private void setTextColor(int color)
    {
        textPaint.setColor(color);
        invalidate();
    }

    private void setTextSize(int size)
    {
        textPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    /**
     * A new item list can change the text size, so layout is requested as well as a redraw.
     */
    public void setItems(List items, boolean showLegend)
    {
        this.items = items;
        this.showLegend = showLegend;
        requestLayout();
        invalidate();
    }

    /**
     * Returns the first, longest label variant of each item, whatever variant is drawn at the
     * moment.
     */
    public ArrayList getStrings()
    {
        ArrayList strings = new ArrayList();
        for (Iterator iterator = items.iterator(); iterator.hasNext();)
        {
            LabelSet labelSet = (LabelSet) iterator.next();
            strings.add(labelSet.labels[0]);
        }
        return strings;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        String text;
        textIndex = 0;
        // Fall back to shorter label variants while the text is taller than the view.
        do
        {
            text = buildText();
            // Variants are tried from index 0 to index 2. The last one is kept even if it is still
            // wider than the view's height, and fitText then shortens it.
            if (textPaint.measureText(text) > getHeight() && 2 > textIndex)
                textIndex++;
            else
                break;
        } while (true);

        text = GraphUtils.fitText(context, text, getHeight(), textPaint);

        int left = getPaddingLeft();
        if (!items.isEmpty())
        {
            if (showLegend)
            {
                // The width of one space is the difference between "1 1" and "11", and it is used
                // as the gap between legend segments.
                final int stepSize = (int) (textPaint.measureText("1 1") - textPaint.measureText("11"));
                // The drawn text is centred along the height, so its bottom edge is where the
                // legend starts. Example: a height of 300 and a text width of 200 start the legend
                // at y = 250.
                int y = (int) (getHeight() - (getHeight() - textPaint.measureText(text)) / 2.0F);
                for (Iterator itemIterator = items.iterator(); itemIterator.hasNext();)
                {
                    LabelSet labelSet = (LabelSet) itemIterator.next();
                    String label = labelSet.labels[textIndex];
                    List colors = labelSet.entries;
                    // Each item's legend runs upward for the width of its label, so each strip
                    // sits beside its own words.
                    final int maxY = (int) (y - textPaint.measureText(label));
                    if (colors != null)
                    {
                        // Each colour gets an equal share of the strip, rounded down by integer
                        // division. A remainder can leave a short gap before the next item's
                        // space.
                        int segmentSize = (y - maxY) / colors.size();
                        for (Iterator iterator = colors.iterator(); iterator.hasNext();)
                        {
                            int color = ((Integer) iterator.next()).intValue();
                            strokePaint.setColor(color);
                            canvas.drawLine(left, y, left, y - segmentSize, strokePaint);
                            y -= segmentSize;
                        }
                    }
                    else
                        y = maxY;
                    y -= stepSize;
                }
            }
            final float originX = getHeight() / 2.0F;
            // Moves the origin to the middle of the view's height. The baseline sits one text
            // height plus 10 px right of the padding, so after the rotation the glyphs, which lie
            // left of the baseline, fill that space.
            canvas.translate(textBounds.height() + 10 + left, originX);
            canvas.rotate(-90F);
            // With centre alignment and the rotation, the text is centred on the origin and reads
            // from bottom to top.
            canvas.drawText(text, 0.0F, 0.0F, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The width comes from the text's height and the height from its width, because the text
        // is drawn rotated.
        setMeasuredDimension(measureDimension(true, widthMeasureSpec),
                measureDimension(false, heightMeasureSpec));
    }
}
