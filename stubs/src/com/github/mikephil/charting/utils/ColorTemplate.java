// Stand-in for MPAndroidChart (com.github.mikephil.charting): ready-made colour palettes.
package com.github.mikephil.charting.utils;

import java.util.ArrayList;
import java.util.List;

public final class ColorTemplate {
    /**
     * These palettes hold their own colour values, not MPAndroidChart's, so charts coloured from
     * them look different here than with the library.
     */
    public static final int[] MATERIAL_COLORS = {0xFF26A69A, 0xFFFFA726, 0xFF5C6BC0, 0xFFEF5350};
    public static final int[] VORDIPLOM_COLORS = {0xFFB5E48C, 0xFFFFF59D, 0xFFFFCC80, 0xFF81D4FA, 0xFFF48FB1};
    public static final int[] JOYFUL_COLORS = {0xFFE57373, 0xFFFFB74D, 0xFFFFF176, 0xFF81C784, 0xFF4FC3F7};
    public static final int[] COLORFUL_COLORS = {0xFFC62828, 0xFFF9A825, 0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A};
    public static final int[] LIBERTY_COLORS = {0xFFD7ECEA, 0xFFA3D5D0, 0xFF6FBFB6, 0xFF4A9E96, 0xFF2F7A73};
    public static final int[] PASTEL_COLORS = {0xFFB39DDB, 0xFF90CAF9, 0xFFA5D6A7, 0xFFFFE082, 0xFFFFAB91};

    private ColorTemplate() { }

    public static int getHoloBlue() { return 0xFF33B5E5; }

    public static List<Integer> createColors(int[] colors) {
        List<Integer> list = new ArrayList<>();
        for (int c : colors) list.add(c);
        return list;
    }
}
