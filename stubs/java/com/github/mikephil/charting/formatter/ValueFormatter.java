/*
 * Stand-in for the com.github.mikephil.charting chart library, which no registry serves: turns an
 * axis value into its label; subclasses override getAxisLabel.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {

    public String getAxisLabel(float value, AxisBase axis) {
        return String.valueOf(value);
    }
}
