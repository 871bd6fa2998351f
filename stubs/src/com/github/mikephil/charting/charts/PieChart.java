// Stand-in for MPAndroidChart (com.github.mikephil.charting): pie slices from the top, clockwise,
// with an optional hole, slice labels and values; no rotation gesture.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues, drawHole = true, drawCenterText = true, rotationEnabled = true, drawEntryLabels = true;
    private int holeColor = 0xFFFFFFFF, transparentCircleColor = 0xFFFFFFFF, transparentCircleAlpha = 100;
    private float holeRadius = 50f, transparentCircleRadius = 55f;
    private float cx, cy, radius;

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /** Values are written as percent of the total. */
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public boolean isDrawHoleEnabled() { return drawHole; }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }

    public void setHoleColor(int color) { holeColor = color; }

    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }

    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    /** Radii in percent of the pie's radius. */
    public float getHoleRadius() { return holeRadius; }

    public void setHoleRadius(float percent) { holeRadius = percent; }

    public float getTransparentCircleRadius() { return transparentCircleRadius; }

    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }

    /** This chart has no centre text; kept for callers. */
    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }

    /** Kept for callers; this chart does not rotate. */
    public boolean isRotationEnabled() { return rotationEnabled; }

    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }

    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }

    private float total(PieDataSet set) {
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.max(0, set.getEntryForIndex(i).getValue());
        return total;
    }

    @Override protected void drawContent(Canvas canvas, RectF content) {
        PieDataSet set = getData().getDataSet();
        float total = total(set), shift = dp(6);
        cx = content.centerX();
        cy = content.centerY();
        radius = Math.min(content.width(), content.height()) / 2 - shift;
        if (total <= 0 || radius <= 0) return;
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius), angle = 270;
        Highlight h = getHighlight();
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.max(0, set.getEntryForIndex(i).getValue()) / total * 360;
            // A highlighted slice grows by a fixed 6 dp here; the library takes that growth from
            // the data set's selection shift.
            float r = h != null && (int) h.getX() == i ? radius + shift : radius;
            paint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), angle + gap / 2, Math.max(0, sweep - gap), true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100, paint);
        }
        paint.setTextSize(dp(10));
        paint.setTextAlign(Paint.Align.CENTER);
        float textRadius = drawHole ? radius * (1 + holeRadius / 100) / 2 : radius * 0.65f;
        angle = 270;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = Math.max(0, e.getValue()) / total * 360;
            double mid = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) Math.cos(mid) * textRadius, y = cy + (float) Math.sin(mid) * textRadius;
            paint.setColor(0xFFFFFFFF);
            if (drawEntryLabels && e.getLabel() != null) canvas.drawText(e.getLabel(), x, y, paint);
            if (set.isDrawValuesEnabled()) {
                float v = usePercentValues ? e.getValue() / total * 100 : e.getValue();
                canvas.drawText(String.format("%.1f", v) + (usePercentValues ? " %" : ""), x, y + paint.getTextSize() * 1.2f, paint);
            }
            angle += sweep;
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    @Override protected List<LegendEntry> legendEntries() {
        List<LegendEntry> list = new ArrayList<>();
        PieDataSet set = getData().getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            if (label != null && !label.isEmpty()) list.add(new LegendEntry(label, set.getColor(i)));
        }
        return list;
    }

    @Override protected Highlight highlightAt(float x, float y) {
        PieDataSet set = getData().getDataSet();
        float total = total(set), dist = (float) Math.hypot(x - cx, y - cy);
        if (total <= 0 || dist > radius || (drawHole && dist < radius * holeRadius / 100)) return null;
        float touch = ((float) Math.toDegrees(Math.atan2(y - cy, x - cx)) - 270 + 720) % 360, angle = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            angle += Math.max(0, set.getEntryForIndex(i).getValue()) / total * 360;
            if (touch < angle) return new Highlight(i, set.getEntryForIndex(i).getValue(), 0, -1);
        }
        return null;
    }

    @Override protected Entry entryFor(Highlight h) {
        int i = (int) h.getX();
        PieDataSet set = getData().getDataSet();
        return i < set.getEntryCount() ? set.getEntryForIndex(i) : null;
    }

    @Override protected float[] markerPoint(Highlight h) {
        PieDataSet set = getData().getDataSet();
        float total = total(set), angle = 270;
        for (int i = 0; i < (int) h.getX(); i++) angle += Math.max(0, set.getEntryForIndex(i).getValue()) / total * 360;
        double mid = Math.toRadians(angle + Math.max(0, h.getY()) / total * 180);
        // The marker aims at the outer rim of the slice; the library aims halfway between the
        // hole's edge and the rim, or at 0.64 of the radius without a hole.
        return new float[]{cx + (float) Math.cos(mid) * radius, cy + (float) Math.sin(mid) * radius};
    }
}
