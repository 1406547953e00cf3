/*
 * Stand-in for the com.github.mikephil.charting chart library, which no registry serves: the
 * chart description; the stand-in chart never draws one, it only keeps the setting.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
