// Stand-in for MPAndroidChart (com.github.mikephil.charting): a labelled list of entries with colours.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
    private List<T> values;
    private final String label;
    private List<Integer> colors = new ArrayList<>(Collections.singletonList(0xFF8CC8F0));
    private boolean drawValues = true;

    public DataSet(List<T> values, String label) {
        // A null list is kept, so getEntryCount then throws; the library swaps in an empty list.
        this.values = values;
        this.label = label;
    }

    public List<T> getValues() { return values; }

    public void setValues(List<T> values) { this.values = values; }

    @Override public String getLabel() { return label; }

    @Override public int getEntryCount() { return values.size(); }

    @Override public T getEntryForIndex(int index) { return values.get(index); }

    public List<Integer> getColors() { return colors; }

    public void setColors(List<Integer> colors) { this.colors = colors; }

    public int getColor() { return colors.get(0); }

    public void setColor(int color) { colors = new ArrayList<>(Collections.singletonList(color)); }

    @Override public int getColor(int index) { return colors.get(index % colors.size()); }

    @Override public boolean isDrawValuesEnabled() { return drawValues; }

    @Override public void setDrawValues(boolean enabled) { drawValues = enabled; }

    /** Entries carry no icons in this stand-in, so there is nothing to switch. */
    public void setDrawIcons(boolean enabled) { }
}
