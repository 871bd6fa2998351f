// Stand-in for MPAndroidChart (com.github.mikephil.charting): base of the chart views; lays out the
// content area and the legend, handles tap-to-highlight and draws the marker.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected static class LegendEntry {
        final String label;
        final int color;

        LegendEntry(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ValueFormatter defaultFormatter = new ValueFormatter() { };
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private T data;
    private MarkerView marker;
    private Highlight[] highlights;
    private final float[] extraOffsets = new float[4];
    private boolean highlightPerTap = true;
    private float dragDecelerationFrictionCoef = 0.9f;

    public Chart(Context context) { super(context); }

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public Chart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    protected float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    public T getData() { return data; }

    public void setData(T data) {
        this.data = data;
        highlights = null;
        invalidate();
    }

    /** Call after changing entries of the data already set. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public MarkerView getMarker() { return marker; }

    public void setMarker(MarkerView marker) { this.marker = marker; }

    /** Highlights these values (null: none). */
    public void highlightValues(Highlight[] highs) {
        highlights = highs == null || highs.length == 0 ? null : highs;
        invalidate();
    }

    protected Highlight getHighlight() { return highlights == null ? null : highlights[0]; }

    /** Extra space (dp) around the content: left, top, right, bottom. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
        invalidate();
    }

    public boolean isHighlightPerTapEnabled() { return highlightPerTap; }

    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }

    /** Kept for callers; this plain chart does not fling. */
    public float getDragDecelerationFrictionCoef() { return dragDecelerationFrictionCoef; }

    public void setDragDecelerationFrictionCoef(float coef) { dragDecelerationFrictionCoef = coef; }

    protected abstract List<LegendEntry> legendEntries();

    /** Draws the data inside the content rectangle. */
    protected abstract void drawContent(Canvas canvas, RectF content);

    /** The value under a touch point, or null. */
    protected abstract Highlight highlightAt(float x, float y);

    /** The entry of a highlight and the point its marker points at, or null. */
    protected abstract Entry entryFor(Highlight h);

    protected abstract float[] markerPoint(Highlight h);

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, while the library shows its no-data text; the description
        // is never drawn either, unlike the library, which draws it at the bottom right.
        if (data == null) return;
        RectF content = new RectF(getPaddingLeft() + dp(extraOffsets[0]), getPaddingTop() + dp(extraOffsets[1]),
                getWidth() - getPaddingRight() - dp(extraOffsets[2]), getHeight() - getPaddingBottom() - dp(extraOffsets[3]));
        List<LegendEntry> entries = legendEntries();
        float box = dp(legend.getTextSize()), rowHeight = box * 1.4f + dp(legend.getYEntrySpace()), legendWidth = 0;
        paint.setTextSize(box);
        for (LegendEntry e : entries) legendWidth = Math.max(legendWidth, box + dp(legend.getXEntrySpace()) + paint.measureText(e.label));
        boolean showLegend = legend.isEnabled() && !entries.isEmpty();
        if (showLegend && !legend.isDrawInsideEnabled()) content.right -= legendWidth + dp(legend.getXOffset());
        drawContent(canvas, content);
        if (showLegend) {
            // The legend always goes in one column at the top right, whatever its alignment and
            // orientation say, while the library places it by those settings.
            float x = getWidth() - getPaddingRight() - dp(legend.getXOffset()) - legendWidth;
            float y = getPaddingTop() + dp(legend.getYOffset());
            for (LegendEntry e : entries) {
                paint.setColor(e.color);
                canvas.drawRect(x, y + box * 0.2f, x + box, y + box * 1.2f, paint);
                paint.setColor(legend.getTextColor());
                canvas.drawText(e.label, x + box + dp(legend.getXEntrySpace()), y + box * 1.1f, paint);
                y += rowHeight;
            }
        }
        // Only the first highlight gets a marker; the library draws a marker for each highlighted
        // value.
        Highlight h = getHighlight();
        Entry e = h == null ? null : entryFor(h);
        float[] point = e == null ? null : markerPoint(h);
        if (marker != null && point != null) {
            marker.refreshContent(e, h);
            marker.draw(canvas, point[0], point[1]);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (!highlightPerTap || data == null) return super.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight h = highlightAt(ev.getX(), ev.getY());
            Highlight old = getHighlight();
            boolean same = h != null && old != null && h.getX() == old.getX() && h.getDataSetIndex() == old.getDataSetIndex()
                    && h.getStackIndex() == old.getStackIndex();
            highlightValues(h == null || same ? null : new Highlight[]{h});
            performClick();
        }
        return true;
    }

    @Override public boolean performClick() { return super.performClick(); }
}
