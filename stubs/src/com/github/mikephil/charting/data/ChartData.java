// Stand-in for MPAndroidChart (com.github.mikephil.charting): the data sets of a chart and their ranges.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
    protected final List<T> dataSets;
    private float xMin, xMax, yMin, yMax;

    protected ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() { return dataSets.size(); }

    public T getDataSetByIndex(int index) { return dataSets.get(index); }

    public void setDrawValues(boolean enabled) {
        for (T set : dataSets) set.setDrawValues(enabled);
    }

    /** Recomputes the x and y ranges after entries changed. */
    public void notifyDataChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (T set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                boolean bar = e instanceof BarEntry;
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                // Every bar counts through its sums, so plain bars pull the range to include 0 (y
                // = 5 gives yMin 0); the library uses a plain bar's own y.
                yMin = Math.min(yMin, bar ? ((BarEntry) e).getNegativeSum() : e.getY());
                yMax = Math.max(yMax, bar ? ((BarEntry) e).getPositiveSum() : e.getY());
            }
        }
        if (xMin > xMax) xMin = xMax = yMin = yMax = 0;
    }

    public float getXMin() { return xMin; }

    public float getXMax() { return xMax; }

    public float getYMin() { return yMin; }

    public float getYMax() { return yMax; }
}
