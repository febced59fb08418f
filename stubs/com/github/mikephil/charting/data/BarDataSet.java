// Small stand-in for the chart library (not the real library), written for this app.
// Only the members the app calls, plus getters its drawing needs.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/** The bars of one chart, with their label and colours. */
public class BarDataSet {
    private final List<BarEntry> yVals;
    private final String label;
    private int[] colors = {Color.GRAY};
    private int highLightColor = Color.BLACK;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public List<BarEntry> getYVals() {
        return yVals;
    }

    public String getLabel() {
        return label;
    }

    /** An empty or null array keeps the current colours. */
    public void setColors(int[] colors) {
        if (colors != null && colors.length > 0) {
            this.colors = colors.clone();
        }
    }

    /** The colours repeat when there are more bars than colours. */
    public int getColor(int index) {
        return colors[Math.abs(index) % colors.length];
    }

    /** Kept only; this stand-in has no highlighting. */
    public void setHighLightColor(int color) {
        highLightColor = color;
    }
}
