// Stand-in for MPAndroidChart (com.github.mikephil.charting): range, labels and grid of an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter = new ValueFormatter() { };
    private float granularity = 1f, min, max;
    private boolean customMin, customMax, drawGridLines = true;

    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }

    /** Smallest step between labels. */
    public float getGranularity() { return granularity; }

    public void setGranularity(float g) { granularity = g; }

    public boolean isDrawGridLinesEnabled() { return drawGridLines; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public float getAxisMinimum() { return min; }

    public void setAxisMinimum(float v) {
        customMin = true;
        min = v;
    }

    public float getAxisMaximum() { return max; }

    public void setAxisMaximum(float v) {
        customMax = true;
        max = v;
    }

    /** Sets the range from the data unless fixed by setAxisMinimum/Maximum. */
    public void calculate(float dataMin, float dataMax) {
        if (!customMin) min = dataMin;
        if (!customMax) max = dataMax;
        // An empty or inverted range becomes min to min + 1; the library widens an empty range by
        // one on each side.
        if (max <= min) max = min + 1;
    }
}
