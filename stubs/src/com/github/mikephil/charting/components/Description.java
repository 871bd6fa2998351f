// Stand-in for MPAndroidChart (com.github.mikephil.charting): the chart's description line, which
// this stand-in leaves empty.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
