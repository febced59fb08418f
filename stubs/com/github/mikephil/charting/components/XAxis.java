// Small stand-in for the chart library (not the real library), written for this app.
// Only the members the app calls, plus getters its drawing needs.
package com.github.mikephil.charting.components;

/** The axis under the bars; it draws the x labels. */
public class XAxis extends AxisBase {
}
