/*
 * Stand-in for AChartEngine's MultipleCategorySeries (org.achartengine.model), which is not served
 * here: a small replacement holding, per category, the titles and values of a doughnut ring.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories in the order they were added, each with its titles and matching values.
 */
public class MultipleCategorySeries {
    private final List<String> categories = new ArrayList<String>();
    private final List<String[]> titles = new ArrayList<String[]>();
    private final List<double[]> values = new ArrayList<double[]>();

    /**
     * The title is not drawn by this stand-in.
     */
    public MultipleCategorySeries(String title) {
    }

    /**
     * Adds a category; titles and values must be the same length.
     */
    public void add(String category, String[] titles, double[] values) {
        this.categories.add(category);
        this.titles.add(titles);
        this.values.add(values);
    }

    public int getCategoriesCount() {
        return categories.size();
    }

    public String[] getTitles(int index) {
        return titles.get(index);
    }

    public double[] getValues(int index) {
        return values.get(index);
    }
}
