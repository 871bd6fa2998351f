// Stand-in for MPAndroidChart (com.github.mikephil.charting): pie slices and the gap between them.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    private float sliceSpace;

    public PieDataSet(List<PieEntry> values, String label) { super(values, label); }

    /** Gap between slices, in dp. */
    public float getSliceSpace() { return sliceSpace; }

    public void setSliceSpace(float dp) { sliceSpace = dp; }
}
