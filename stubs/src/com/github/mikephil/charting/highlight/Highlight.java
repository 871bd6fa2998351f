// Stand-in for MPAndroidChart (com.github.mikephil.charting): the touched value of a chart.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x, y;
    private final int dataSetIndex, stackIndex;

    public Highlight(float x, float y, int dataSetIndex, int stackIndex) {
        this.x = x;
        this.y = y;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = stackIndex;
    }

    public float getX() { return x; }

    public float getY() { return y; }

    public int getDataSetIndex() { return dataSetIndex; }

    /** Index of the touched segment of a stacked bar, -1 for a plain bar. */
    public int getStackIndex() { return stackIndex; }
}
