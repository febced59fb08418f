// Small stand-in for the chart library (not the real library), written for this app.
// Only the members the app calls, plus getters its drawing needs.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/** A plain bar chart view: one bar per entry, without animation, touch or zoom. */
public class BarChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private BarData data;
    private boolean drawGridBackground = true;
    private boolean pinchZoom;
    private String description = "";
    private int descriptionColor = Color.BLACK;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Kept only; this stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    /** There is no animation: the chart is simply drawn again. */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas the library draws its no-data text, "No
        // chart data available." by default.
        if (data == null || data.getDataSet() == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        float pad = 4 * dp;
        BarDataSet set = data.getDataSet();
        List<BarEntry> entries = set.getYVals();
        List<String> xVals = data.getXVals();

        // The top of the scale is the largest bar or limit line, so a goal line always shows.
        float max = 0;
        int slots = xVals == null ? 0 : xVals.size();
        for (BarEntry e : entries) {
            max = Math.max(max, e.getVal());
            slots = Math.max(slots, e.getXIndex() + 1);
        }
        // The library does not widen the axis to fit limit lines, so a goal above the largest bar
        // can be cut off there; this stub raises the top of the scale instead.
        for (LimitLine line : axisLeft.getLimitLines()) {
            max = Math.max(max, line.getLimit());
        }
        if (max <= 0) {
            max = 1;
        }
        slots = Math.max(slots, 1);

        String maxText = format(max);
        paint.setTextSize(axisLeft.getTextSize() * dp);
        float left = pad + (axisLeft.isDrawLabelsEnabled() ? paint.measureText(maxText) + pad : 0);
        paint.setTextSize(axisRight.getTextSize() * dp);
        float right = getWidth() - pad
                - (axisRight.isDrawLabelsEnabled() ? paint.measureText(maxText) + pad : 0);
        float top = pad + data.getValueTextSize() * dp + pad;
        float footer = legend.isEnabled() || !description.isEmpty() ? 12 * dp + pad : 0;
        float base = getHeight() - pad - footer - xAxis.getTextSize() * dp - pad;
        float slotWidth = (right - left) / slots;

        if (drawGridBackground) {
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(left, top, right, base, paint);
        }

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(data.getValueTextSize() * dp);
        for (int k = 0; k < entries.size(); k++) {
            BarEntry e = entries.get(k);
            if (e.getXIndex() < 0) {
                continue;
            }
            float x = left + e.getXIndex() * slotWidth;
            float y = base - Math.max(e.getVal(), 0) / max * (base - top);
            paint.setColor(set.getColor(k));
            canvas.drawRect(x + slotWidth * 0.15f, y, x + slotWidth * 0.85f, base, paint);
            paint.setColor(data.getValueTextColor());
            canvas.drawText(format(e.getVal()), x + slotWidth / 2, y - pad, paint);
        }

        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(xAxis.getTextSize() * dp);
        for (int i = 0; xVals != null && i < xVals.size(); i++) {
            canvas.drawText(xVals.get(i), left + (i + 0.5f) * slotWidth,
                    base + pad + xAxis.getTextSize() * dp, paint);
        }

        paint.setColor(Color.RED);
        paint.setStrokeWidth(dp);
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = base - line.getLimit() / max * (base - top);
            canvas.drawLine(left, y, right, y, paint);
        }

        paint.setTextAlign(Paint.Align.RIGHT);
        drawAxisLabels(canvas, axisLeft, left - pad, top, base, maxText, dp);
        paint.setTextAlign(Paint.Align.LEFT);
        drawAxisLabels(canvas, axisRight, right + pad, top, base, maxText, dp);

        float footerY = getHeight() - pad;
        paint.setTextSize(12 * dp);
        if (legend.isEnabled() && set.getLabel() != null) {
            paint.setColor(set.getColor(0));
            canvas.drawText(set.getLabel(), pad, footerY, paint);
        }
        if (!description.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(descriptionColor);
            canvas.drawText(description, getWidth() - pad, footerY, paint);
        }
    }

    /** Draws "0" at the base line and the top value, if the axis draws labels. */
    private void drawAxisLabels(Canvas canvas, YAxis axis, float x, float top, float base,
            String maxText, float dp) {
        if (!axis.isDrawLabelsEnabled()) {
            return;
        }
        paint.setColor(axis.getTextColor());
        paint.setTextSize(axis.getTextSize() * dp);
        canvas.drawText("0", x, base, paint);
        canvas.drawText(maxText, x, top + axis.getTextSize() * dp, paint);
    }

    private static String format(float value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format("%.1f", value);
    }
}
