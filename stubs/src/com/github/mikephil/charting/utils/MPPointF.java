// Stand-in for MPAndroidChart (com.github.mikephil.charting): a point of two floats.
package com.github.mikephil.charting.utils;

public class MPPointF {
    public float x, y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
