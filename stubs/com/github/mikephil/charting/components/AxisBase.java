// Small stand-in for the chart library (not the real library), written for this app.
// Only the members the app calls, plus getters its drawing needs.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** Text colour and size shared by both axes. The size is in dp. */
public abstract class AxisBase {
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
