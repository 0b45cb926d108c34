/*
 * Draws a box of per-trace text tables beside a graph flag and handles touches on it. draw
 * measures every table, sizes and clamps the box inside the graph background, and records
 * boxBounds, clipBounds and maxScroll. onTouch hit-tests against those values, so a box is only
 * touchable once it has been drawn. A drag on the rows scrolls them inside the clip, a drag
 * elsewhere moves the box vertically, and a tap without drag calls applySelection with the
 * selection set by setSource.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.bratelix.android.gtmlib.ColorResources;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// does all the basics needed for drawing a table-style block of decorations in a GraphView;
// what a tap on it does is up to the subclass

class TableMeter {
    /**
     * Top edge of the box in view pixels, clamped into the graph background on every draw.
     */
    private int scrollY;
    protected GraphHelperSelection source;
    @SuppressLint("UseSparseArrays")
    protected final Map rowsByColumn = new HashMap();// Map<String, TextTable>
    private final Paint paint = new Paint();
    private final Rect textBounds = new Rect();
    private final Rect boxBounds = new Rect();
    private final Rect clipBounds = new Rect();
    private String titleText = "";
    private String subtitleText = "";
    private String footerText = "";
    /**
     * Stays true until the first draw or setScrollY, so the initial vertical centering happens
     * only once.
     */
    private boolean needsLayout = true;
    /**
     * Vertical shift of the rows inside the clip, ranging from -maxScroll to 0; negative values
     * move rows up.
     */
    private int scrollOffset;
    private boolean touching = false;
    private boolean dragged;
    private float touchX;
    private float touchY;
    private boolean pressed;
    /**
     * Number of pixels by which the box exceeds the visible height, set by draw; zero or less
     * means the rows cannot scroll.
     */
    private int maxScroll;
    private boolean scrollDragging = false;

    public void clearRows() {
        rowsByColumn.clear();
        scrollOffset = 0;
        scrollDragging = false;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
        needsLayout = false;
    }

    public void draw(Canvas canvas, GraphView gv, GraphFlag flag, boolean keepRight, int rad) {
        paint.setAntiAlias(true);
        // When there are no tables or the flag is hidden, nothing is drawn and boxBounds keeps its
        // previous value.
        if (rowsByColumn.isEmpty() || !flag.isVisible(gv)) return;
        List worldXColumns = gv.getTraceColumns();
        final Resources resource = gv.getContext().getResources();
        paint.setTextSize(gv.flagTextSize);
        GraphUtils.getTextBounds(titleText, paint, textBounds);
        // Header height is title height plus three paddings, then subtitle height plus one
        // padding, then footer height plus one padding if there is a footer; the width also leaves
        // room for the thumb bitmap.
        float width = textBounds.width() + gv.decorationPadding * 2;
        float height = textBounds.height() + gv.decorationPadding * 3;
        paint.setTextSize(gv.textBlockTextSize);
        GraphUtils.getTextBounds(subtitleText, paint, textBounds);
        width = Math.max(width, textBounds.width() + gv.decorationPadding * 2);
        width += gv.getTextBlockThumb().getWidth();
        height += textBounds.height() + gv.decorationPadding;
        if (!TextUtils.isEmpty(footerText)) {
            GraphUtils.getTextBounds(footerText, paint, textBounds);
            width = Math.max(width, textBounds.width() + gv.decorationPadding * 2 + gv.getTextBlockThumb().getWidth());
            height += textBounds.height() + gv.decorationPadding;
        }
        int headerHeight = (int) height;
        float textMaxWidth = 0;
        for (Iterator wanderColumnIt = worldXColumns.iterator(); wanderColumnIt.hasNext(); ) {
            DataColumn2 wanderColumn = (DataColumn2) wanderColumnIt.next();
            TextTable tt = (TextTable) rowsByColumn.get(wanderColumn.getUniqueId());
            if (tt == null) continue;
            tt.measure(gv, paint, textBounds);
            textMaxWidth = Math.max(textMaxWidth, textBounds.width());
            height += textBounds.height();
        }
        // Example: a 120 px header width, a 150 px widest table and 4 px padding give a 154 px
        // box.
        width = Math.max(width, textMaxWidth) + gv.decorationPadding;
        if (needsLayout) {
            scrollY = (int) (gv.getHeight() - height) / 2;
            needsLayout = false;
        }
        Rect bkRect = gv.getBkRect();
        // keep the foolscap on the paper
        scrollY = Math.min(scrollY, bkRect.bottom - headerHeight);
        scrollY = Math.max(bkRect.top + 1, scrollY);

        Integer x = flag.getPixelX(gv);
        if (x == null) return;
        boxBounds.set(x, scrollY, ((int)width) + x, (((int) height) + scrollY));
        // Without keepRight the box hangs to the left of the flag position instead of to its
        // right.
        if (!keepRight) boxBounds.offset(-boxBounds.width(), 0);
        int belowSelectionHackOffset = 2;
        // rows taller than the graph get cropped and become scrollable
        maxScroll = boxBounds.height() - (bkRect.height()-belowSelectionHackOffset);
        // Example: a 500 px box in a 300 px background gives maxScroll 202 and a box cut to 298
        // px. Otherwise scrollOffset is reset so the rows start at the top.
        if ( 0 < maxScroll ) boxBounds.bottom = boxBounds.top + (bkRect.height()-belowSelectionHackOffset);
        else scrollOffset = 0;

        // also keep the foolscap on the paper
        if (boxBounds.left < bkRect.left + 1) boxBounds.offset(bkRect.left + 1 - boxBounds.left, 0);
        if (boxBounds.right > bkRect.right - 1) boxBounds.offset(bkRect.right - 1 - boxBounds.right, 0);
        if (boxBounds.top < bkRect.top + 1) boxBounds.offset(0, bkRect.top + 1 - boxBounds.top);
        if (boxBounds.top > bkRect.bottom - headerHeight - 1) boxBounds.offset(0, bkRect.bottom - headerHeight - 1 - boxBounds.top);
        GraphUtils.drawRoundedBox(canvas, boxBounds, resource.getColor(ColorResources.graph_bk), rad, 1);
        x = boxBounds.left + gv.decorationPadding;
        int y = boxBounds.top + gv.decorationPadding;
        paint.setTextSize(gv.flagTextSize);
        GraphUtils.getTextBounds(titleText, paint, textBounds);
        // Centres the thumb vertically in the header and puts its right edge one padding inside
        // the box's right edge.
        int thumbOffset = (headerHeight - gv.getTextBlockThumb().getHeight()) / 2;
        int thumbLeft = boxBounds.width() - gv.getTextBlockThumb().getWidth() - gv.decorationPadding * 2;
        canvas.drawBitmap(gv.getTextBlockThumb(), thumbLeft + x, thumbOffset + y, paint);
        y += textBounds.height();
        canvas.drawText(titleText, x +  gv.decorationPadding, y, paint);
        y +=  gv.decorationPadding;
        paint.setTextSize(gv.textBlockTextSize);
        GraphUtils.getTextBounds(subtitleText, paint, textBounds);
        y += textBounds.height();
        canvas.drawText(subtitleText, x, y, paint);
        y += gv.decorationPadding;
        if (!TextUtils.isEmpty(footerText)) {
            GraphUtils.getTextBounds(footerText, paint, textBounds);
            y += textBounds.height();
            canvas.drawText(footerText, x, y, paint);

        }
        y +=  gv.decorationPadding;
        // Rows are clipped to the area under the header, spanning the widest table, so scrolled
        // rows cannot paint over the header.
        canvas.save();
        clipBounds.set(x, y, x + (int) textMaxWidth, boxBounds.bottom);
        canvas.clipRect(clipBounds);

        for (Iterator wanderColumnIt = worldXColumns.iterator(); wanderColumnIt.hasNext(); ) {
            DataColumn2 wanderColumn = (DataColumn2) wanderColumnIt.next();
            TextTable tt = (TextTable) rowsByColumn.get(wanderColumn.getUniqueId());
            if (tt == null) continue;
            // Each table starts where the previous one ended, plus the scroll offset. drawRows
            // relies on the measure call made in the first loop.
            y += tt.drawRows(gv, canvas, x, y + scrollOffset, paint);
        }
        canvas.restore();
    }

    /**
     * Writes title, subtitle and footer on one line each, even when empty, then each table's rows
     * in trace order.
     */
    public void appendText(GraphView gv, StringBuilder stringBuilder) {
        stringBuilder.append(titleText).append("\n");
        stringBuilder.append(subtitleText).append("\n");
        stringBuilder.append(footerText).append("\n");

        List worldXColumns = gv.getTraceColumns();
        for (Iterator wanderColumnIt = worldXColumns.iterator(); wanderColumnIt.hasNext(); ) {
            DataColumn2 traceColumn = (DataColumn2) wanderColumnIt.next();
            TextTable tt = (TextTable) rowsByColumn.get(traceColumn.getUniqueId());
            if (tt == null) continue;
            tt.appendTo(stringBuilder);
        }

    }

    public void setSource(GraphHelper selection) {
        source = (GraphHelperSelection) selection;
    }

    protected void applySelection(GraphHelperSelection source, GtmBaseActivity gtmBaseActivity, GraphView gv) {
        source.onTap(gtmBaseActivity, gv);
    }

    public void setTitle(String title) {
        titleText = title;
    }

    /**
     * Replaces any table already stored for that trace and resets row scrolling.
     */
    public void putRow(String traceUniqueId, TextTable textTable) {
        rowsByColumn.put(traceUniqueId, textTable);
        scrollOffset = 0;
        scrollDragging = false;
    }

    /**
     * Returns true only for events it consumed: a single-pointer down inside the box, an up that
     * ends its press, or a move past the drag threshold while pressed.
     */
    public boolean onTouch(GtmBaseActivity gtmba, GraphView owner, MotionEvent motionEvent) {
        boolean done = false;
        switch (motionEvent.getActionMasked() ) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                if (1 == motionEvent.getPointerCount() && boxBounds.contains(x, y)) {
                    touching = true;
                    touchX = motionEvent.getX();
                    touchY = motionEvent.getY();
                    if (0 < maxScroll && clipBounds.contains(x, y)) {
                        scrollDragging = true;
                    }
                    pressed = true;
                    done = true;
                }
                // dragged is reset on every down, whether or not it lands inside the box.
                dragged = false;
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (pressed) {
                    touching = false;
                    scrollDragging = false;
                    if (!dragged) applySelection(source, gtmba, owner);
                    pressed = false;
                    done = true;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (pressed && touching && GraphUtils.isDragging(owner.getContext(), dragged, touchX, touchY, motionEvent)) {
                    dragged = true;
                    int excursionSize = (int) motionEvent.getY();
                    if (scrollDragging) {
                        // The rows follow the finger by the y change since the last event, clamped
                        // between -maxScroll and 0.
                        scrollOffset = (int) (scrollOffset + (excursionSize - touchY));
                        scrollOffset = Math.max(scrollOffset, -maxScroll);
                        scrollOffset = Math.min(scrollOffset, 0);
                    } else {
                        // Otherwise the whole box moves by the same change, and setScrollY also
                        // stops draw from re-centering it.
                        int delta = (int) (scrollY + excursionSize - touchY);
                        setScrollY(delta);
                    }
                    // touchY tracks the last event, so each move applies only its own increment.
                    touchY = excursionSize;
                    owner.invalidate();
                    done = true;
                }
            }
            break;
        }
        return done;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setSubtitle(final String subtitle) {
        subtitleText = subtitle;
    }

    public void setFooter(final String footer) {
        footerText = footer;
    }
}
