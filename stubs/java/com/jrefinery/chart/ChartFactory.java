package com.jrefinery.chart;

import com.jrefinery.data.DefaultCategoryDataset;
import org.jfree.chart.plot.PlotOrientation;

/**
 * Adapter for the JFreeChart 0.9 API the portal was written for, handing on
 * to jfree:jfreechart 1.0.13.
 */
public class ChartFactory
{
    public static JFreeChart createVerticalBarChart(String title, String categoryAxisLabel, String valueAxisLabel,
        DefaultCategoryDataset dataset, boolean legend, boolean tooltips, boolean urls)
    {
        return new JFreeChart(org.jfree.chart.ChartFactory.createBarChart(title, categoryAxisLabel, valueAxisLabel,
            dataset, PlotOrientation.VERTICAL, legend, tooltips, urls));
    }
}
