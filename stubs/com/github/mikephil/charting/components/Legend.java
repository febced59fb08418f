// Small stand-in for the chart library (not the real library), written for this app.
// Only the members the app calls, plus getters its drawing needs.
package com.github.mikephil.charting.components;

/** Whether the data set label is drawn as a legend line. */
public class Legend {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
