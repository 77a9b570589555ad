/*
 * Stand-in for AChartEngine's GraphicalView (org.achartengine), which is not served here: a small
 * replacement that draws a doughnut chart.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Draws the background colour (when applied), then one concentric ring per category, the first
 * outermost. Each value of a category is an arc swept in proportion to its share of the
 * category's total, in the colour of the series renderer with the value's index. As in
 * AChartEngine, its title is written outside the rings, joined to the middle of its arc by a
 * line, in the labels colour and size.
 */
public class GraphicalView extends View {
    private final MultipleCategorySeries dataset;
    private final DefaultRenderer renderer;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * This takes the dataset and renderer; the library's view takes a chart object.
     */
    GraphicalView(Context context, MultipleCategorySeries dataset, DefaultRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        arcPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer.isApplyBackgroundColor()) {
            canvas.drawColor(renderer.getBackgroundColor());
        }
        // Margins are top, left, bottom, right, as in AChartEngine.
        int[] margins = renderer.getMargins();
        float left = margins[1];
        float top = margins[0];
        float right = getWidth() - margins[3];
        float bottom = getHeight() - margins[2];
        // As in AChartEngine, the rings take 70% of the smaller side, leaving room for the titles.
        float radius = Math.min(right - left, bottom - top) * 0.35f;
        int categories = dataset.getCategoriesCount();
        if (categories == 0 || radius <= 0 || renderer.getSeriesRendererCount() == 0) {
            return;
        }
        float centerX = (left + right) / 2;
        float centerY = (top + bottom) / 2;
        // The rings take the outer part of the radius; one ring's width is left as the hole.
        float ringWidth = radius / (categories + 1);
        arcPaint.setStrokeWidth(ringWidth * 0.9f);
        labelPaint.setColor(renderer.getLabelsColor());
        labelPaint.setTextSize(renderer.getLabelsTextSize());
        float textOffset = -(labelPaint.ascent() + labelPaint.descent()) / 2;

        for (int c = 0; c < categories; c++) {
            double[] values = dataset.getValues(c);
            String[] titles = dataset.getTitles(c);
            double total = 0;
            for (double value : values) {
                total += value;
            }
            float ringRadius = radius - c * ringWidth - ringWidth / 2;
            oval.set(centerX - ringRadius, centerY - ringRadius,
                    centerX + ringRadius, centerY + ringRadius);

            float startAngle = -90;
            for (int i = 0; i < values.length; i++) {
                float sweep = total > 0 ? (float) (values[i] / total * 360) : 0;
                arcPaint.setColor(renderer.getSeriesRendererAt(
                        i % renderer.getSeriesRendererCount()).getColor());
                canvas.drawArc(oval, startAngle, sweep, false, arcPaint);

                double middle = Math.toRadians(startAngle + sweep / 2);
                float cos = (float) Math.cos(middle);
                float sin = (float) Math.sin(middle);
                canvas.drawLine(centerX + ringRadius * cos, centerY + ringRadius * sin,
                        centerX + (radius + 10) * cos, centerY + (radius + 10) * sin, labelPaint);
                // The title leans away from the rings and is kept inside the view.
                float textWidth = labelPaint.measureText(titles[i]);
                float x = centerX + (radius + 14) * cos
                        - (cos > 0.25f ? 0 : cos < -0.25f ? textWidth : textWidth / 2);
                x = Math.max(0, Math.min(x, getWidth() - textWidth));
                canvas.drawText(titles[i], x, centerY + (radius + 14) * sin + textOffset, labelPaint);
                startAngle += sweep;
            }
        }
    }
}
