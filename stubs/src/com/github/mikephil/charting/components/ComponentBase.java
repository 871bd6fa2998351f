// Stand-in for MPAndroidChart (com.github.mikephil.charting): shared settings of chart parts.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float xOffset = 5f, yOffset = 5f, textSize = 10f;
    private int textColor = 0xFF000000;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Offsets and text size are in dp. */
    public float getXOffset() { return xOffset; }

    public void setXOffset(float dp) { xOffset = dp; }

    public float getYOffset() { return yOffset; }

    public void setYOffset(float dp) { yOffset = dp; }

    public float getTextSize() { return textSize; }

    /**
     * The size is stored as given; the library clamps it to 6–24 dp.
     */
    public void setTextSize(float dp) { textSize = dp; }

    public int getTextColor() { return textColor; }

    public void setTextColor(int color) { textColor = color; }
}
