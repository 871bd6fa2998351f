// Stand-in for MPAndroidChart (com.github.mikephil.charting): bars (plain or stacked, several sets
// side by side when grouped) over a y axis on the left and x labels below; no zoom or scroll.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private boolean drawBarShadow, drawGridBackground, fitBars;
    private final RectF area = new RectF();

    public BarChart(Context context) { super(context); }

    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public BarData getBarData() { return getData(); }

    /** This chart neither zooms nor scales; kept for callers. */
    public void setPinchZoom(boolean enabled) { }

    public void setScaleEnabled(boolean enabled) { }

    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    /** Widens the x range by half a bar on each side so the outer bars show whole. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        invalidate();
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        getData().groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    private float px(float x) { return area.left + (x - xAxis.getAxisMinimum()) / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * area.width(); }

    private float py(float y) { return area.bottom - (y - axisLeft.getAxisMinimum()) / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * area.height(); }

    private static float niceStep(float range) {
        float raw = range / 5, pow = (float) Math.pow(10, Math.floor(Math.log10(raw)));
        for (float m : new float[]{1, 2, 5}) if (m * pow >= raw) return m * pow;
        return 10 * pow;
    }

    @Override protected void drawContent(Canvas canvas, RectF content) {
        BarData data = getData();
        float half = fitBars ? data.getBarWidth() / 2 : 0;
        xAxis.calculate(data.getXMin() - half, data.getXMax() + half);
        axisLeft.calculate(data.getYMin(), data.getYMax());
        float step = niceStep(axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum());
        List<Float> ticks = new ArrayList<>();
        for (float v = (float) Math.ceil(axisLeft.getAxisMinimum() / step) * step; v <= axisLeft.getAxisMaximum(); v += step) ticks.add(v);
        paint.setTextSize(dp(axisLeft.getTextSize()));
        float labelWidth = 0;
        for (float v : ticks) labelWidth = Math.max(labelWidth, paint.measureText(axisLeft.getValueFormatter().getAxisLabel(v, axisLeft)));
        area.set(content);
        if (axisLeft.isEnabled()) area.left += labelWidth + dp(axisLeft.getXOffset());
        if (axisRight.isEnabled()) area.right -= labelWidth + dp(axisRight.getXOffset());
        if (xAxis.isEnabled()) area.bottom -= dp(xAxis.getTextSize()) * 1.3f + dp(xAxis.getYOffset());
        if (area.width() <= 0 || area.height() <= 0) return;
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(area, paint);
        }
        paint.setStrokeWidth(dp(0.5f));
        for (float v : ticks) {
            paint.setColor(0x33000000);
            if (axisLeft.isDrawGridLinesEnabled()) canvas.drawLine(area.left, py(v), area.right, py(v), paint);
            float baseline = py(v) + paint.getTextSize() / 3;
            if (axisLeft.isEnabled()) {
                paint.setColor(axisLeft.getTextColor());
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getValueFormatter().getAxisLabel(v, axisLeft), area.left - dp(axisLeft.getXOffset()), baseline, paint);
            }
            if (axisRight.isEnabled()) {
                paint.setColor(axisRight.getTextColor());
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getValueFormatter().getAxisLabel(v, axisRight), area.right + dp(axisRight.getXOffset()), baseline, paint);
            }
        }
        if (xAxis.isEnabled()) drawXLabels(canvas);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.save();
        canvas.clipRect(area);
        Highlight h = getHighlight();
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float l = px(e.getX() - data.getBarWidth() / 2), r = px(e.getX() + data.getBarWidth() / 2);
                if (drawBarShadow) {
                    paint.setColor(0xFFE8E8E8);
                    canvas.drawRect(l, area.top, r, area.bottom, paint);
                }
                float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                float pos = 0, neg = 0;
                for (int j = 0; j < vals.length; j++) {
                    float from = vals[j] >= 0 ? pos : neg, to = from + vals[j];
                    if (vals[j] >= 0) pos = to; else neg = to;
                    paint.setColor(set.getColor(e.getYVals() != null ? j : i));
                    canvas.drawRect(l, py(Math.max(from, to)), r, py(Math.min(from, to)), paint);
                }
                if (h != null && h.getDataSetIndex() == s && h.getX() == e.getX()) {
                    paint.setColor(0x33000000);
                    canvas.drawRect(l, py(pos), r, py(neg), paint);
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(axisLeft.getTextColor());
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(defaultFormatter.getFormattedValue(e.getY()), (l + r) / 2, py(pos) - dp(3), paint);
                    paint.setTextAlign(Paint.Align.LEFT);
                }
            }
        }
        canvas.restore();
    }

    private void drawXLabels(Canvas canvas) {
        float g = Math.max(xAxis.getGranularity(), 1e-3f), min = xAxis.getAxisMinimum(), max = xAxis.getAxisMaximum();
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        List<Float> values = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float widest = 0;
        for (float v = (float) Math.ceil(min / g) * g; v <= max && values.size() < 1000; v += g) {
            String label = xAxis.getValueFormatter().getAxisLabel(v, xAxis);
            values.add(v);
            labels.add(label);
            widest = Math.max(widest, paint.measureText(label));
        }
        int every = Math.max(1, (int) Math.ceil(values.size() * (widest + dp(4)) / area.width()));
        float baseline = area.bottom + dp(xAxis.getYOffset()) + paint.getTextSize();
        for (int i = 0; i < values.size(); i += every) {
            float x = px(values.get(i));
            paint.setColor(0x33000000);
            if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, area.top, x, area.bottom, paint);
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(labels.get(i), x, baseline, paint);
        }
    }

    @Override protected List<LegendEntry> legendEntries() {
        List<LegendEntry> list = new ArrayList<>();
        for (int s = 0; s < getData().getDataSetCount(); s++) {
            IBarDataSet set = getData().getDataSetByIndex(s);
            String[] stack = set.getStackLabels();
            if (stack.length > 0) {
                for (int j = 0; j < stack.length; j++) list.add(new LegendEntry(stack[j], set.getColor(j)));
            } else if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                list.add(new LegendEntry(set.getLabel(), set.getColor(0)));
            }
        }
        return list;
    }

    @Override protected Highlight highlightAt(float x, float y) {
        if (!area.contains(x, y)) return null;
        BarData data = getData();
        float vx = xAxis.getAxisMinimum() + (x - area.left) / area.width() * (xAxis.getAxisMaximum() - xAxis.getAxisMinimum());
        float vy = axisLeft.getAxisMinimum() + (area.bottom - y) / area.height() * (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum());
        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                if (Math.abs(e.getX() - vx) > data.getBarWidth() / 2) continue;
                float[] vals = e.getYVals();
                if (vals == null) return new Highlight(e.getX(), e.getY(), s, -1);
                int stack = -1;
                float pos = 0, top = 0;
                for (int j = 0; j < vals.length; j++) {
                    if (vals[j] < 0) continue;
                    pos += vals[j];
                    if (stack == -1 || vy > pos - vals[j]) {
                        stack = j;
                        top = pos;
                    }
                }
                return new Highlight(e.getX(), top, s, Math.max(stack, 0));
            }
        }
        return null;
    }

    @Override protected Entry entryFor(Highlight h) {
        if (h.getDataSetIndex() >= getData().getDataSetCount()) return null;
        IBarDataSet set = getData().getDataSetByIndex(h.getDataSetIndex());
        for (int i = 0; i < set.getEntryCount(); i++) if (set.getEntryForIndex(i).getX() == h.getX()) return set.getEntryForIndex(i);
        return null;
    }

    @Override protected float[] markerPoint(Highlight h) { return new float[]{px(h.getX()), py(h.getY())}; }
}
