/*
 * Stand-in for AChartEngine's DefaultRenderer (org.achartengine.renderer), which is not served
 * here: a small replacement holding how a chart is drawn (series colours, background, labels,
 * margins).
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawing settings of a chart. The legend text size is kept, but this stand-in draws no legend.
 */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private boolean applyBackgroundColor = false;
    private int backgroundColor = Color.BLACK;
    private int labelsColor = Color.LTGRAY;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private int[] margins = new int[]{20, 30, 10, 20};

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    public void setApplyBackgroundColor(boolean apply) {
        this.applyBackgroundColor = apply;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getLabelsColor() {
        return labelsColor;
    }

    public void setLabelsColor(int color) {
        this.labelsColor = color;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setLabelsTextSize(float textSize) {
        this.labelsTextSize = textSize;
    }

    public void setLegendTextSize(float textSize) {
        this.legendTextSize = textSize;
    }

    /**
     * Margins in pixels: top, left, bottom, right.
     */
    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }
}
