/*
 * Stand-in for the com.github.mikephil.charting chart library, which no registry serves: the bars
 * of one series with their colours (colour i paints entry i, repeating) and value-text settings.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarDataSet {

    private static final int DEFAULT_COLOR = Color.GRAY;

    private final List<BarEntry> entries;
    private final String label;
    private List<Integer> colors = Collections.singletonList(DEFAULT_COLOR);
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 10f;
    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<BarEntry>() : new ArrayList<>(entries);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public List<BarEntry> getValues() {
        return Collections.unmodifiableList(entries);
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void setColors(List<Integer> colors) {
        // A null or empty list falls back to gray here; the library stores the list as given, so
        // an empty one fails in getColor.
        this.colors = colors == null || colors.isEmpty()
                ? Collections.singletonList(DEFAULT_COLOR) : new ArrayList<>(colors);
    }

    public List<Integer> getColors() {
        return Collections.unmodifiableList(colors);
    }

    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** Size in dp. */
    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setDrawValues(boolean drawValues) {
        this.drawValues = drawValues;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
