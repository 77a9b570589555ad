/*
 * Stand-in for AChartEngine's SimpleSeriesRenderer (org.achartengine.renderer), which is not served
 * here: a small replacement holding the colour of one series.
 */
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * The colour a series is drawn in.
 */
public class SimpleSeriesRenderer {
    private int color = Color.BLUE;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
