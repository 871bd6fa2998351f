// Stand-in for MPAndroidChart (com.github.mikephil.charting): a bar, plain or stacked (yVals).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private float[] yVals;

    public BarEntry(float x, float y, Object data) { super(x, y, data); }

    public BarEntry(float x, float[] vals, Object data) {
        super(x, 0, data);
        setVals(vals);
    }

    public float[] getYVals() { return yVals; }

    /** Sets the stack; y becomes its sum. */
    public void setVals(float[] vals) {
        yVals = vals;
        setY(getPositiveSum() + getNegativeSum());
    }

    public float getPositiveSum() {
        // A plain bar reports its own positive y here; the library returns 0 when there is no
        // stack.
        if (yVals == null) return Math.max(getY(), 0);
        float sum = 0;
        for (float v : yVals) if (v > 0) sum += v;
        return sum;
    }

    public float getNegativeSum() {
        if (yVals == null) return Math.min(getY(), 0);
        float sum = 0;
        for (float v : yVals) if (v < 0) sum += v;
        return sum;
    }
}
