/*
 * Stand-in for the com.github.mikephil.charting chart library, which no registry serves: a plain
 * bar chart view. It keeps the data and settings the app sets and draws one bar per entry in the
 * entry's colour: max(24, highest x + 1) equal slots across the width, bar height y / max(highest
 * y, 1) of the plot height, x labels from the axis formatter, values above bars if enabled.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

    private static final int MIN_SLOTS = 24;
    /**
     * In the library the bar width is set per BarData in x units, 0.85 by default.
     */
    private static final float BAR_WIDTH_SHARE = 0.8f;

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private boolean touchEnabled = true;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(dp(1));
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public Legend getLegend() {
        return legend;
    }

    public void notifyDataSetChanged() {
        // This only redraws. The library's notifyDataSetChanged recomputes axis ranges and offsets
        // and leaves the redraw to invalidate().
        invalidate();
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches only reach View here, so there is no drag, zoom or tap highlight, which the
        // library handles itself when touch is on.
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without data; the library shows its no-data text instead.
        if (data == null) {
            return;
        }
        float maxX = -1;
        float maxY = 1;
        boolean drawValues = false;
        for (BarDataSet set : data.getDataSets()) {
            drawValues |= set.isDrawValuesEnabled();
            for (BarEntry e : set.getValues()) {
                maxX = Math.max(maxX, e.getX());
                maxY = Math.max(maxY, e.getY());
            }
        }
        // Slots are fixed, one per whole x, and y starts at 0 with no y axis or grid lines. The
        // library scales its own y axes.
        int slots = Math.max(MIN_SLOTS, (int) Math.floor(maxX) + 1);

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float slotWidth = (right - left) / slots;

        boolean labels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        textPaint.setTextSize(sp(10));
        textPaint.setColor(Color.DKGRAY);
        float labelBand = labels ? textPaint.getFontSpacing() + dp(4) + dp(xAxis.getYOffset()) : 0;
        boolean labelsOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float plotTop = top + (labelsOnTop ? labelBand : 0);
        float plotBottom = bottom - (labelsOnTop ? 0 : labelBand);
        if (drawValues) {
            plotTop += sp(10) + dp(4);
        }
        float plotHeight = Math.max(0, plotBottom - plotTop);

        for (BarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float barHeight = plotHeight * Math.max(0, e.getY()) / maxY;
                float cx = left + (e.getX() + 0.5f) * slotWidth;
                float half = slotWidth * BAR_WIDTH_SHARE / 2;
                barPaint.setColor(set.getColor(i));
                canvas.drawRect(cx - half, plotBottom - barHeight, cx + half, plotBottom, barPaint);
                if (set.isDrawValuesEnabled()) {
                    Paint valuePaint = new Paint(textPaint);
                    valuePaint.setColor(set.getValueTextColor());
                    valuePaint.setTextSize(dp(set.getValueTextSize()));
                    canvas.drawText(String.valueOf(e.getY()), cx, plotBottom - barHeight - dp(2), valuePaint);
                }
            }
        }

        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(left, plotBottom, right, plotBottom, linePaint);
        }
        if (labels) {
            drawLabels(canvas, slots, left, slotWidth,
                    labelsOnTop ? top - textPaint.ascent() : plotBottom + dp(4) + dp(xAxis.getYOffset()) - textPaint.ascent());
        }
    }

    /** One label per slot, or fewer when the label count or the text width asks for it. */
    private void drawLabels(Canvas canvas, int slots, float left, float slotWidth, float baseline) {
        int step = xAxis.getLabelCount() > 0 ? (int) Math.ceil((double) slots / xAxis.getLabelCount()) : 1;
        float widest = textPaint.measureText(xAxis.getValueFormatter().getAxisLabel(slots - 1, xAxis));
        step = Math.max(step, (int) Math.ceil((widest + dp(2)) / Math.max(slotWidth, 1)));
        for (int i = 0; i < slots; i += step) {
            String label = xAxis.getValueFormatter().getAxisLabel(i, xAxis);
            canvas.drawText(label, left + (i + 0.5f) * slotWidth + dp(xAxis.getXOffset()), baseline, textPaint);
        }
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float sp(float value) {
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
