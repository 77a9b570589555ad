/*
 * Stand-in for AChartEngine's ChartFactory (org.achartengine), which is not served here: a small
 * replacement that makes the one chart the app shows, a doughnut chart.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Makes chart views.
 */
public class ChartFactory {

    private ChartFactory() {
    }

    /**
     * A view drawing each category of the dataset as a ring of arcs, one arc per value.
     */
    public static GraphicalView getDoughnutChartView(Context context,
            MultipleCategorySeries dataset, DefaultRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
