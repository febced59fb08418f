// Small stand-in for the chart library (not the real library), written for this app.
// Only the members the app calls, plus getters its drawing needs.
package com.github.mikephil.charting.components;

/** A horizontal line at a fixed value, such as a goal. */
public class LimitLine {
    private final float limit;

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }
}
