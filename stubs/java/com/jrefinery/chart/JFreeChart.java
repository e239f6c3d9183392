package com.jrefinery.chart;

import com.jrefinery.chart.plot.CategoryPlot;
import java.awt.Paint;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class JFreeChart
{
    final org.jfree.chart.JFreeChart chart;

    JFreeChart(org.jfree.chart.JFreeChart chart)
    {
        this.chart = chart;
    }

    public void setBackgroundPaint(Paint paint)
    {
        chart.setBackgroundPaint(paint);
    }

    public CategoryPlot getCategoryPlot()
    {
        return new CategoryPlot(chart.getCategoryPlot());
    }
}
