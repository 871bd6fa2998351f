// Stand-in for MPAndroidChart (com.github.mikephil.charting): a y axis, with room left above the data.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f;

    /** Room above the highest value, in percent of the range. */
    public float getSpaceTop() { return spaceTop; }

    public void setSpaceTop(float percent) { spaceTop = percent; }

    @Override public void calculate(float dataMin, float dataMax) {
        float min = Math.min(dataMin, 0), max = Math.max(dataMax, 0);
        super.calculate(min, max + (max - min) * spaceTop / 100f);
    }
}
